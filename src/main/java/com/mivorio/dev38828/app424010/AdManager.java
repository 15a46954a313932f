/*
 * Coordinates banner and interstitial ads for the app through static state shared by every
 * activity. Lifecycle callbacks go to AdLifecycleTracker and BannerNetworks, and they also track
 * one current activity whose interstitial helper is initialized on create or start, paused on stop
 * and destroyed with it. Interstitial helpers come from InterstitialNetworks.selectNext().
 * showInterstitialAd allows an ad only after a stored expiration time has passed and a stored
 * event countdown has reached zero, and it switches network after repeated not-ready results.
 * Banners are picked by a random roll against per-network thresholds, and the activity layout is
 * then adjusted to hold them. While delayed ad loading is on, create, start and banner calls skip
 * ad work.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;

import java.util.Random;

public final class AdManager
{
    /**
     * The activity whose interstitial was last initialized; it is cleared only when that same
     * activity is destroyed.
     */
    private static Activity activity;
    private static AdLifecycleTracker adLifecycleTracker;
    private static BannerNetworks adSettings;
    private static AdStats adStats;
    private static BannerLoader bannerLoader;
    private static boolean delayedAdLoading;
    /**
     * Null until a network is selected, and again after a back press or when the selected helper
     * refuses to show ads.
     */
    private static InterstitialHelperBase interstitialHelper;
    /**
     * True only when initializeInterstitial succeeded on the current helper; every change of
     * helper resets it to false.
     */
    private static boolean interstitialReady;
    private static boolean interstitialShowing;
    private static InterstitialNetworks networkSelector;
    /**
     * Consecutive calls in which an interstitial was due but the helper was not ready; a show or a
     * network switch resets it to zero.
     */
    private static int notReadyCount;
    private static boolean personalizedAds;

    static 
    {
        adSettings = new BannerNetworks();
        adLifecycleTracker = new AdLifecycleTracker();
        networkSelector = new InterstitialNetworks();
        interstitialHelper = null;
        bannerLoader = new BannerLoader();
        adStats = new AdStats();
        delayedAdLoading = false;
        notReadyCount = 0;
        interstitialReady = false;
        personalizedAds = true;
    }

    static boolean hasConsent()
    {
        return true;
    }

    public static void hideInterstitialAd()
    {
        if (interstitialHelper != null)
        {
            (new StringBuilder("Calling ")).append(interstitialHelper.getClass().getSimpleName()).append(".hideInterstitial()");
        }
    }

    /**
     * Initializes each banner and interstitial network group before the Mobile Ads SDK.
     */
    static void initializeAds(Context context)
    {
        InterstitialNetworks.initialize();
        BannerLoader.initialize();
        BannerNetworks.initialize();
        AdLifecycleTracker.initialize();
        if (!"ca-app-pub-0000000000000000~0000000000".equals(""))
        {
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        }
    }

    /**
     * Leaves interstitialReady equal to the result of initializing the current helper. If there is
     * no helper, it selects one first. If initialization fails, it selects the next network and
     * retries once.
     */
    private static void initializeInterstitial(Activity act)
    {
        interstitialReady = false;
        if (interstitialHelper == null)
        {
            Log.w("AdManager", "initializeInterstitial called without any ad network selected, calling selectNextInterstitialNetwork()...");
            selectNextInterstitialNetwork();
        }
        if (interstitialHelper == null)
        {
            Log.e("AdManager", "No ad network to initialize");
            return;
        }
        // A missing key yields -1, so the difference is negative and initialization goes ahead.
        // With an expiration 10 minutes ahead, 600000 >= 300000 and the method returns with
        // interstitialReady still false.
        long expiration = act.getSharedPreferences(InterstitialHelperBase.PREFS, Context.MODE_PRIVATE).getLong("interstitialAdExpiration", -1L);
        // Initialize only when the current interstitial pause ends within five minutes
        if (expiration - System.currentTimeMillis() >= 300000L)
        {
            return;
        }
        boolean initialized = interstitialHelper.initializeInterstitial(act);
        if (!initialized)
        {
            Log.w("AdManager", "Initialize failed, calling selectNextInterstitialNetwork");
            // Releases the failed helper and tries the next network; a second failure is only
            // logged, with no third attempt.
            selectNextInterstitialNetwork();
            if (interstitialHelper != null)
            {
                initialized = interstitialHelper.initializeInterstitial(act);
                if (!initialized)
                {
                    Log.e("AdManager", "Second initialize failed, giving up.");
                }
            }
        }
        interstitialReady = initialized;
    }

    public static boolean isDelayedAdLoadingEnabled()
    {
        return delayedAdLoading;
    }

    public static boolean isPersonalizedAdsEnabled()
    {
        return personalizedAds;
    }

    /**
     * Skipped while delayed loading is on, so no activity is recorded until a later start callback
     * runs with delayed loading off.
     */
    static void onActivityCreated(Activity act)
    {
        if (!delayedAdLoading)
        {
            activity = act;
            initializeInterstitial(act);
        }
    }

    /**
     * The trackers see every destroyed activity, but the helper is destroyed only for the current
     * activity. The helper reference itself is kept, so a later start reinitializes it.
     */
    static void onActivityDestroyed(Activity act)
    {
        AdLifecycleTracker.onDestroy(act);
        BannerNetworks.onDestroy(act);
        if (activity == act)
        {
            if (interstitialHelper != null)
            {
                interstitialHelper.onDestroy();
            }
            activity = null;
        }
    }

    static void onActivityPaused(Activity act)
    {
        AdLifecycleTracker.onPause(act);
        BannerNetworks.onPause(act);
    }

    static void onActivityResumed(Activity act)
    {
        AdLifecycleTracker.onResume(act);
        BannerNetworks.onResume(act);
    }

    /**
     * Does nothing at all while delayed loading is on, including the tracker start calls.
     */
    static void onActivityStarted(Activity act)
    {
        if (!delayedAdLoading)
        {
            AdLifecycleTracker.onStart();
            BannerNetworks.onStart();
            // Reinitializes when a different activity starts, or when the earlier initialization
            // left the helper not ready.
            if (act != activity || !interstitialReady)
            {
                activity = act;
                initializeInterstitial(activity);
            }
            if (act != activity && !interstitialReady)
            {
                activity = act;
                initializeInterstitial(act);
            }
            // Undoes the pause that onActivityStopped applied when the same activity left the
            // screen.
            if (activity == act && interstitialHelper != null && InterstitialHelperBase.wasPaused)
            {
                InterstitialHelperBase.resume();
            }
        }
    }

    static void onActivityStopped(Activity act)
    {
        AdLifecycleTracker.onStop();
        BannerNetworks.onStop();
        // Pauses only for the current activity, which pairs with the resume in onActivityStarted.
        if (activity == act && interstitialHelper != null)
        {
            InterstitialHelperBase.pause();
        }
    }

    /**
     * Drops the helper so that the next initialization or show selects a network again.
     */
    static void onBackPressed(Activity act)
    {
        if (interstitialHelper != null)
        {
            interstitialHelper.release();
            interstitialHelper = null;
            interstitialReady = false;
        }
    }

    /**
     * Releases the old helper before asking InterstitialNetworks for the next one. A null result
     * means no network is available.
     */
    static void selectNextInterstitialNetwork()
    {
        if (interstitialHelper != null)
        {
            interstitialHelper.release();
            interstitialHelper = null;
        }
        notReadyCount = 0;
        interstitialReady = false;
        interstitialHelper = InterstitialNetworks.selectNext();
        // A helper that declines to show ads is discarded, and no further network is tried in this
        // call.
        if (interstitialHelper != null && !interstitialHelper.shouldShowAds())
        {
            Log.e("AdManager", "Um, interstitial helper's shouldShowAds() returned false. WTF?");
            interstitialReady = false;
            interstitialHelper = null;
        }
    }

    /**
     * Returns the banner's show result. It returns false when delayed loading is on, when banners
     * are disabled, or when the roll matched no network. In delayed mode the layout is still
     * prepared.
     */
    public static boolean showBannerAd(Activity act, ViewGroup container)
    {
        BannerNetworks.setRefreshRequested(false);
        if (!delayedAdLoading)
        {
            BannerNetworks.setRefreshRequested(false);
            SlideBanner banner = chooseBannerNetwork();
            if (banner != null)
            {
                applyBannerLayout(act);
                return banner.show(act, container, ViewUtils.ScrollDirection.NONE);
            }
        } else
        {
            applyBannerLayout(act);
        }
        return false;
    }

    /**
     * Same as showBannerAd, but the caller chooses the slide direction and whether BannerNetworks
     * sees a refresh request.
     */
    public static boolean showBannerAdWithDirection(Activity act, ViewGroup container, ViewUtils.ScrollDirection scrollDirection, boolean refreshRequested)
    {
        if (!delayedAdLoading)
        {
            BannerNetworks.setRefreshRequested(refreshRequested);
            SlideBanner banner = chooseBannerNetwork();
            if (banner != null)
            {
                applyBannerLayout(act);
                return banner.show(act, container, scrollDirection);
            }
        } else
        {
            applyBannerLayout(act);
        }
        return false;
    }

    /**
     * Runs the runnable itself unless it was handed to the helper, so the caller's next step
     * happens once whether or not an ad appears. An ad is shown only if the expiration has passed,
     * the event countdown is at zero and the helper reports ready.
     */
    public static boolean showInterstitialAd(Activity act, Runnable runnable)
    {
        if (interstitialHelper == null || !interstitialReady)
        {
            Log.w("AdManager", "showInterstitialAd called without any ad network selected, calling initializeInterstitial() to select one and initialize it...");
            initializeInterstitial(act);
        }
        boolean shown = false;
        if (interstitialHelper == null || !interstitialReady)
        {
            Log.e("AdManager", "Can't show interstitial ad, mInterstitialHelper is null!");
        } else
        {
            // A missing expiration reads as -1, so a first call always proceeds to the countdown.
            long expiration = act.getSharedPreferences(InterstitialHelperBase.PREFS, Context.MODE_PRIVATE).getLong("interstitialAdExpiration", -1L);
            boolean due = false;
            if (System.currentTimeMillis() > expiration)
            {
                SharedPreferences preferences = act.getSharedPreferences(InterstitialHelperBase.PREFS, Context.MODE_PRIVATE);
                int eventCount;
                if (preferences != null)
                {
                    eventCount = preferences.getInt("interstitialAdEventCount", -1);
                    if (eventCount == -1)
                    {
                        eventCount = InterstitialHelperBase.resetEventCount(act);
                    }
                } else
                {
                    eventCount = 0;
                }
                // Count down the events that have to pass before the next interstitial
                if (eventCount > 0)
                {
                    // Example: a stored count of 2 becomes 1 and then 0 on the next two calls, and
                    // the third call finds 0 and shows the ad. A missing count is first replaced
                    // by resetEventCount's value.
                    InterstitialHelperBase.setEventCount(act, eventCount - 1);
                } else
                {
                    due = true;
                }
            }
            if (due)
            {
                if (interstitialHelper.isReady())
                {
                    SharedPreferences.Editor editor = act.getSharedPreferences(InterstitialHelperBase.PREFS, Context.MODE_PRIVATE).edit();
                    // After a show, further interstitials are blocked for 1200000 ms (20 minutes)
                    // and the countdown starts over.
                    editor.putLong("interstitialAdExpiration", System.currentTimeMillis() + 1200000L);
                    editor.apply();
                    InterstitialHelperBase.resetEventCount(act);
                    notReadyCount = 0;
                    shown = interstitialHelper.showInterstitial(act, runnable);
                    // The runnable now belongs to the helper. Clearing it stops the fallback below
                    // from also running it, even when showInterstitial returns false.
                    runnable = null;
                } else
                {
                    // A not-ready result changes neither the expiration nor the countdown, so the
                    // next call is due again. On the fourth such result in a row (count 4 > 3),
                    // the network is switched.
                    if (++notReadyCount > 3)
                    {
                        Log.w("AdManager", "Too many not readies in a row, switching to another ad network.");
                        selectNextInterstitialNetwork();
                    }
                }
            }
        }
        // Reached when no helper could be readied, the ad was not yet due, or the helper was not
        // ready.
        if (!shown && runnable != null)
        {
            runnable.run();
        }
        return shown;
    }

    /**
     * Draws a roll from 0 to 99 after refreshing the thresholds. Networks are checked in fixed
     * order, and the first enabled one whose threshold exceeds the roll wins. Example: roll 42
     * with a first threshold of 30 and a second of 60 picks the second network if it is enabled. A
     * disabled or suppressed first network lets low rolls fall through to later ones.
     */
    private static SlideBanner chooseBannerNetwork()
    {
        SlideBanner banner;
        if (BannerNetworks.bannersEnabled)
        {
            int roll = (new Random()).nextInt(100);
            BannerNetworks.refreshThresholds();
            if (BannerNetworks.firstNetworkEnabled && !BannerNetworks.firstNetworkSuppressed && roll < BannerNetworks.firstNetworkThreshold)
            {
                banner = BannerNetworks.createFirstNetworkBanner();
            } else
            if (BannerNetworks.secondNetworkEnabled && roll < BannerNetworks.secondNetworkThreshold)
            {
                banner = BannerNetworks.createSecondNetworkBanner();
            } else
            if (BannerNetworks.thirdNetworkEnabled && roll < BannerNetworks.thirdNetworkThreshold)
            {
                banner = BannerNetworks.createThirdNetworkBanner();
            } else
            if (BannerNetworks.fourthNetworkEnabled && roll < BannerNetworks.fourthNetworkThreshold)
            {
                banner = BannerNetworks.createFourthNetworkBanner();
            } else
            if (BannerNetworks.fifthNetworkEnabled && roll < BannerNetworks.fifthNetworkThreshold)
            {
                banner = BannerNetworks.createFifthNetworkBanner();
            } else
            if (BannerNetworks.sixthNetworkEnabled && roll < BannerNetworks.sixthNetworkThreshold)
            {
                banner = BannerNetworks.createSixthNetworkBanner();
            } else
            if (BannerNetworks.seventhNetworkEnabled && roll < BannerNetworks.seventhNetworkThreshold)
            {
                banner = BannerNetworks.createSeventhNetworkBanner();
            } else
            if (BannerNetworks.eighthNetworkEnabled && roll < BannerNetworks.eighthNetworkThreshold)
            {
                banner = BannerNetworks.createEighthNetworkBanner();
            } else
            if (BannerNetworks.ninthNetworkEnabled && roll < BannerNetworks.ninthNetworkThreshold)
            {
                banner = BannerNetworks.createNinthNetworkBanner();
            } else
            if (BannerNetworks.tenthNetworkEnabled && roll < BannerNetworks.tenthNetworkThreshold)
            {
                banner = BannerNetworks.createTenthNetworkBanner();
            } else
            if (BannerNetworks.eleventhNetworkEnabled && roll < BannerNetworks.eleventhNetworkThreshold)
            {
                banner = BannerNetworks.createEleventhNetworkBanner();
            } else
            {
                banner = null;
            }
            // A new banner is bound to the shared settings, starts unloaded and resets the retry
            // counter.
            if (banner != null)
            {
                banner.host = adSettings;
                banner.loaded = false;
                BannerNetworks.retryCount = 0;
            }
        } else
        {
            banner = null;
        }
        // The opportunity is logged on every call, even when banners are disabled or no network
        // was picked.
        Analytics.getInstance().logEvent("Banner Ad Opportunity", "com.mivorio.dev38828.app424010", "User", null);
        return banner;
    }

    /**
     * Does nothing unless at least one banner network is active. When one is, it makes the banner
     * container and divider visible and adds a scrim over themed backgrounds.
     */
    private static void applyBannerLayout(Activity act)
    {
        if (act != null)
        {
            if (adSettings != null && BannerNetworks.getActiveNetworkCount() > 0)
            {
                LinearLayout contentLayout = (LinearLayout)act.findViewById(R.id.contentAdLayout);
                if (contentLayout != null)
                {
                    DisplayMetrics metrics = act.getResources().getDisplayMetrics();
                    if (metrics != null)
                    {
                        // Example: 1920 px at density 2.0 gives 960 dp, which is over 720, so the
                        // area becomes 180 px high with 32 px of top padding.
                        int heightDp = Math.round(metrics.heightPixels / metrics.density);
                        // Tall screens get a 90dp banner area
                        if (heightDp > 720)
                        {
                            ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                            layoutParams.height = Math.round(metrics.density * 90F);
                            contentLayout.setLayoutParams(layoutParams);
                            FrameLayout staticContainer = (FrameLayout)act.findViewById(R.id.bannerAdStaticContainer);
                            if (staticContainer != null)
                            {
                                staticContainer.setPadding(0, Math.round(metrics.density * 16F), 0, 0);
                            }
                        }
                    }
                }
                FrameLayout bannerContainer = (FrameLayout)act.findViewById(R.id.bannerAdStaticContainer);
                if (bannerContainer != null)
                {
                    bannerContainer.setVisibility(View.VISIBLE);
                }
                View divider = act.findViewById(R.id.bannerDivider);
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }
                String imageUrl = ThemeUtils.resolveString(act, R.attr.activity_background_image_url);
                int imageDrawable = ThemeUtils.resolveResourceId(act, R.attr.activity_background_image_drawable);
                // A background image gets a scrim behind the banner
                if ((imageUrl != null && !imageUrl.isEmpty()) || imageDrawable != 0)
                {
                    View scrim = act.findViewById(R.id.bannerScrim);
                    if (scrim != null)
                    {
                        scrim.setBackground(ScrimFactory.createScrim());
                        scrim.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public static void setDelayedAdLoading(boolean enabled)
    {
        delayedAdLoading = enabled;
    }

    /**
     * Banner networks are updated only while InterstitialNetworks reports no applied consent;
     * interstitial networks are always updated.
     */
    static void setPersonalizedAds(boolean enabled)
    {
        personalizedAds = enabled;
        if (!InterstitialNetworks.hasAppliedConsent())
        {
            BannerNetworks.applyPersonalization();
        }
        InterstitialNetworks.applyPersonalization();
    }

    /**
     * Only a move to the foreground is forwarded; false is ignored.
     */
    static void handleForeground(boolean foreground)
    {
        if (foreground)
        {
            BannerNetworks.onForeground();
            InterstitialNetworks.onForeground();
        }
    }
}
