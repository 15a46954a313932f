/*
 * Round-robin over a fixed list of networks, plus a process-wide flag recording that
 * personalization consent was applied.
 */
package com.mivorio.dev38828.app424010;

import android.util.Log;

/**
 * The interstitial networks, taken in turn.
 */
public final class InterstitialNetworks {
    private static int next;
    private static boolean consentApplied;

    static void initialize() {
        next = 0;
        StandInInterstitialNetwork.initialize();
    }

    /**
     * A new helper of the next network in the rotation.
     */
    static InterstitialHelperBase selectNext() {
        // The array is rebuilt on each call, so every pick is a fresh helper. With one entry, next
        // % 1 is always 0.
        InterstitialHelperBase[] networks = { new StandInInterstitialNetwork() };
        InterstitialHelperBase helper = networks[next % networks.length];
        next++;
        return helper;
    }

    static boolean hasAppliedConsent() {
        return consentApplied;
    }

    static void applyPersonalization() {
        // Once set, the flag is never cleared by this class.
        consentApplied = true;
        Log.i("InterstitialNetworks", "personalized ads: " + AdManager.isPersonalizedAdsEnabled());
    }

    static void onForeground() {
    }
}
