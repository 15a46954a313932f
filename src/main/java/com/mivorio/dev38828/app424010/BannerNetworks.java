/*
 * Holds the banner slots' settings as static state shared by the whole app: per-slot enabled
 * flags, the fixed share table, and the cumulative thresholds derived from both. The threshold
 * fields are copies computed from the flags at one moment, so refreshThresholds must run again
 * whenever a flag changes; initialize does this once at start. The eleven create methods map slot
 * numbers to banner objects, and only the first returns one, so callers of the others get null.
 * The lifecycle hooks are static and take no action here.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.util.Log;

/**
 * The banner networks' configuration: eleven slots, each enabled or not with its share of the
 * 0-99 roll, and the networks' lifecycle.
 */
public final class BannerNetworks implements BannerHost {
    private static final String TAG = "BannerNetworks";
    /**
     * Each slot's share of the roll in percent. Only the first slot holds a network.
     */
    private static final int[] SHARES = { 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    static boolean bannersEnabled = true;
    static boolean refreshRequested;
    static int retryCount;
    static boolean firstNetworkSuppressed;

    static boolean firstNetworkEnabled = true;
    static boolean secondNetworkEnabled;
    static boolean thirdNetworkEnabled;
    static boolean fourthNetworkEnabled;
    static boolean fifthNetworkEnabled;
    static boolean sixthNetworkEnabled;
    static boolean seventhNetworkEnabled;
    static boolean eighthNetworkEnabled;
    static boolean ninthNetworkEnabled;
    static boolean tenthNetworkEnabled;
    static boolean eleventhNetworkEnabled;

    static int firstNetworkThreshold;
    static int secondNetworkThreshold;
    static int thirdNetworkThreshold;
    static int fourthNetworkThreshold;
    static int fifthNetworkThreshold;
    static int sixthNetworkThreshold;
    static int seventhNetworkThreshold;
    static int eighthNetworkThreshold;
    static int ninthNetworkThreshold;
    static int tenthNetworkThreshold;
    static int eleventhNetworkThreshold;

    static void initialize() {
        refreshThresholds();
    }

    /**
     * Copies the flags into a new array on each call, so a later flag change never alters an array
     * already returned. The order matches SHARES, and both must keep eleven entries, since the
     * loops below index SHARES with this array's length.
     */
    private static boolean[] enabledFlags() {
        return new boolean[] { firstNetworkEnabled, secondNetworkEnabled, thirdNetworkEnabled, fourthNetworkEnabled,
                fifthNetworkEnabled, sixthNetworkEnabled, seventhNetworkEnabled, eighthNetworkEnabled, ninthNetworkEnabled,
                tenthNetworkEnabled, eleventhNetworkEnabled };
    }

    /**
     * Makes each enabled slot's threshold the sum of the shares of the enabled slots up to it.
     */
    static void refreshThresholds() {
        boolean[] enabled = enabledFlags();
        int[] thresholds = new int[enabled.length];
        int sum = 0;
        // A disabled slot adds nothing but still records the running sum. With the shares shown
        // and only the first slot enabled, every threshold is 100; with it disabled, every
        // threshold is 0.
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                sum += SHARES[i];
            }
            thresholds[i] = sum;
        }
        firstNetworkThreshold = thresholds[0];
        secondNetworkThreshold = thresholds[1];
        thirdNetworkThreshold = thresholds[2];
        fourthNetworkThreshold = thresholds[3];
        fifthNetworkThreshold = thresholds[4];
        sixthNetworkThreshold = thresholds[5];
        seventhNetworkThreshold = thresholds[6];
        eighthNetworkThreshold = thresholds[7];
        ninthNetworkThreshold = thresholds[8];
        tenthNetworkThreshold = thresholds[9];
        eleventhNetworkThreshold = thresholds[10];
    }

    /**
     * Enabled slots with a share of the roll, 0 while banners are off.
     */
    static int getActiveNetworkCount() {
        // The master switch wins over every slot flag.
        if (!bannersEnabled) {
            return 0;
        }
        boolean[] enabled = enabledFlags();
        int count = 0;
        for (int i = 0; i < enabled.length; i++) {
            // A slot counts only if it is both enabled and has a share above zero, so with the
            // shares shown the result is at most 1.
            if (enabled[i] && SHARES[i] > 0) {
                count++;
            }
        }
        return count;
    }

    static void setRefreshRequested(boolean requested) {
        refreshRequested = requested;
    }

    static SlideBanner createFirstNetworkBanner() {
        return new StandInBannerNetwork();
    }

    // Slots two to eleven hold no network in this app.
    static SlideBanner createSecondNetworkBanner() {
        return null;
    }

    static SlideBanner createThirdNetworkBanner() {
        return null;
    }

    static SlideBanner createFourthNetworkBanner() {
        return null;
    }

    static SlideBanner createFifthNetworkBanner() {
        return null;
    }

    static SlideBanner createSixthNetworkBanner() {
        return null;
    }

    static SlideBanner createSeventhNetworkBanner() {
        return null;
    }

    static SlideBanner createEighthNetworkBanner() {
        return null;
    }

    static SlideBanner createNinthNetworkBanner() {
        return null;
    }

    static SlideBanner createTenthNetworkBanner() {
        return null;
    }

    static SlideBanner createEleventhNetworkBanner() {
        return null;
    }

    /**
     * Only logs the consent setting AdManager reports; no network receives it here.
     */
    static void applyPersonalization() {
        Log.i(TAG, "personalized ads: " + AdManager.isPersonalizedAdsEnabled());
    }

    static void onStart() {
    }

    static void onStop() {
    }

    static void onPause(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onForeground() {
    }
}
