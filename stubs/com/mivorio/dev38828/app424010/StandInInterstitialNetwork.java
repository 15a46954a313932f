/*
 * Stand-in for an interstitial ad network (no ad network is reachable here): its ad closes at
 * once and the continuation runs.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;

public class StandInInterstitialNetwork extends InterstitialHelperBase {
    private boolean initialized;

    static void initialize() {
    }

    @Override
    boolean initializeInterstitial(Activity activity) {
        initialized = true;
        return true;
    }

    @Override
    boolean isReady() {
        return initialized;
    }

    @Override
    boolean showInterstitial(Activity activity, Runnable continuation) {
        if (continuation != null) {
            continuation.run();
        }
        return true;
    }
}
