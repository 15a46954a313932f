/*
 * Static helper that starts the given intent from the given activity; it has no instances.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the pages that the feed screens open.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
