/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds (the SDK is not served here). Nothing is
 * requested from any ad server.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        // Logs only; the SDK initializes ads.
        Log.i("MobileAds", "stand-in initialized for " + appId);
    }
}
