/*
 * Writes screen and event tracking calls to the log under one tag; the static helpers and the
 * single eagerly created instance all end in Log.i.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.util.Log;

/**
 * Screen and event tracking; events go to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void logEvent(String category, String action, String label, Object value) {
        // Example: ("feed", "open", "item", 3) logs "feed / open / item / 3"; a null value drops
        // the last part.
        Log.i(TAG, category + " / " + action + " / " + label + (value != null ? " / " + value : ""));
    }

    public static void trackEvent(String category, String action, String label) {
        instance.logEvent(category, action, label, null);
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "create " + activity.getClass().getSimpleName());
    }

    public static void onStart(Activity activity, String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
