/*
 * Attached to a slide-out animation: when it ends, the view becomes GONE and takes no layout
 * space, while start and repeat do nothing.
 */
package com.mivorio.dev38828.app424010;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the banner once it has slid out.
 */
public class SlideAnimationListener implements Animation.AnimationListener {
    private final View view;

    public SlideAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
