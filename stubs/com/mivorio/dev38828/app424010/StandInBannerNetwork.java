/*
 * Stand-in for a banner ad network (no ad network is reachable here): its banner is a plain box
 * that says "Ad".
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.view.View;

public class StandInBannerNetwork extends SlideBanner {
    static void initialize() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.stand_in_banner;
    }

    @Override
    protected boolean shouldShow() {
        return true;
    }

    @Override
    protected boolean prepareView(Activity activity, View view) {
        loaded = true;
        return true;
    }
}
