/*
 * Static lifecycle bookkeeping fed by activity callbacks: startedCount goes up on onStart and down
 * on onStop, and resumedActivity holds the last resumed activity. initialize resets both.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;

/**
 * Counts started activities and remembers the resumed one.
 */
public final class AdLifecycleTracker {
    static int startedCount;
    static Activity resumedActivity;

    static void initialize() {
        startedCount = 0;
        resumedActivity = null;
    }

    static void onStart() {
        startedCount++;
    }

    static void onStop() {
        startedCount--;
    }

    static void onResume(Activity activity) {
        resumedActivity = activity;
    }

    static void onPause(Activity activity) {
        // Comparing first means a late pause of an earlier activity does not clear one that has
        // already resumed.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    static void onDestroy(Activity activity) {
        onPause(activity);
    }
}
