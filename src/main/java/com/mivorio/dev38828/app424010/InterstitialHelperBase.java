/*
 * Abstract base that each interstitial network extends, with no-op defaults for destroy and
 * release and ads allowed by default. Its static members are shared by every network: a pause
 * flag, and an event countdown stored in SharedPreferences.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.content.Context;

/**
 * One interstitial network. The statics keep the event countdown that AdManager reads and the
 * pause between an activity's stop and its next start.
 */
public abstract class InterstitialHelperBase {
    /**
     * Events that pass before an interstitial is due again.
     */
    static final int EVENT_COUNT = 2;
    static final String PREFS = "com.mivorio.dev38828.app424010.interstitial";
    /**
     * One flag for all helpers, set by pause() and cleared by resume().
     */
    static boolean wasPaused;

    /**
     * Returns whether the network could set up its interstitial for this activity.
     */
    abstract boolean initializeInterstitial(Activity activity);

    abstract boolean isReady();

    /**
     * Shows the ad and runs the continuation once it closes.
     */
    abstract boolean showInterstitial(Activity activity, Runnable continuation);

    boolean shouldShowAds() {
        return true;
    }

    void onDestroy() {
    }

    void release() {
    }

    static void pause() {
        wasPaused = true;
    }

    static void resume() {
        wasPaused = false;
    }

    /**
     * Restarts the countdown and returns its start value.
     */
    static int resetEventCount(Context context) {
        // Writes 2 under interstitialAdEventCount. apply() updates the in-memory preferences at
        // once and writes to disk in the background, so a read right after already sees 2.
        setEventCount(context, EVENT_COUNT);
        return EVENT_COUNT;
    }

    static void setEventCount(Context context, int count) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("interstitialAdEventCount", count).apply();
    }
}
