/*
 * Checks the banner and interstitial ad paths of AdManager inside a Robolectric HomeActivity. The
 * banner tests call AdManager with a fresh FrameLayout and read what it adds. The interstitial
 * test reads AdManager's countdown and pause from its SharedPreferences file while counting how
 * often the continuation runs. setUp and tearDown both put the static delay flag, and tearDown
 * also the static network flag, back to their defaults, because static state stays in the JVM from
 * one test to the next.
 */
package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;
    /**
     * Counts the continuation's runs; each showInterstitialAd call in the interstitial test adds
     * one, whether or not an ad is shown.
     */
    private int runs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs before every test on the freshly built activity, and the delay flag is then forced
        // off so banners may load.
        AdManager.onBackPressed(activity);
        AdManager.setDelayedAdLoading(false);
    }

    @After
    public void tearDown() {
        // Assigned through the class, so it is static and would otherwise stay false for every
        // later test in the run.
        BannerNetworks.firstNetworkEnabled = true;
        AdManager.setDelayedAdLoading(false);
    }

    private final Runnable continuation = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    @Test
    public void bannerGoesIntoTheContainer() {
        FrameLayout container = new FrameLayout(activity);
        assertTrue(AdManager.showBannerAd(activity, container));
        // A shown banner puts a TextView with the text "Ad" as the container's first child.
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
    }

    @Test
    public void noBannerWhileDelayedOrWithNoNetworkEnabled() {
        FrameLayout container = new FrameLayout(activity);
        AdManager.setDelayedAdLoading(true);
        assertFalse(AdManager.showBannerAd(activity, container));
        AdManager.setDelayedAdLoading(false);
        BannerNetworks.firstNetworkEnabled = false;
        // Even with loading no longer delayed, no enabled network means no banner: the call
        // returns false, no network counts as active and the container stays empty.
        assertFalse(AdManager.showBannerAdWithDirection(activity, container, ViewUtils.ScrollDirection.UP, false));
        assertEquals(0, BannerNetworks.getActiveNetworkCount());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void interstitialCountsDownThenShowsAndPauses() {
        // Mode 0 is MODE_PRIVATE; the name and keys must match those AdManager writes, or the
        // reads below return their -1 defaults.
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev38828.app424010.interstitial", 0);
        // Not due yet: the continuation runs at once and the countdown goes 2 -> 1 -> 0.
        assertFalse(AdManager.showInterstitialAd(activity, continuation));
        assertEquals(1, prefs.getInt("interstitialAdEventCount", -1));
        assertFalse(AdManager.showInterstitialAd(activity, continuation));
        assertEquals(2, runs);
        // Due: shown, the stand-in closes at once and runs the continuation; a 20-minute pause is stored.
        long before = System.currentTimeMillis();
        assertTrue(AdManager.showInterstitialAd(activity, continuation));
        assertEquals(3, runs);
        long expiration = prefs.getLong("interstitialAdExpiration", -1L);
        // The bounds bracket the moment of the call: 1,200,000 ms is added both to the time before
        // the call and to the time after it, so any store time in between passes.
        assertTrue(expiration >= before + 1200000L && expiration <= System.currentTimeMillis() + 1200000L);
        // After a shown ad the countdown starts again at 2.
        assertEquals(2, prefs.getInt("interstitialAdEventCount", -1));
        // Within the pause nothing is shown and the countdown stays.
        assertFalse(AdManager.showInterstitialAd(activity, continuation));
        assertEquals(4, runs);
        // No ad in the pause leaves the count at 2, while the continuation still ran a fourth
        // time.
        assertEquals(2, prefs.getInt("interstitialAdEventCount", -1));
    }
}
