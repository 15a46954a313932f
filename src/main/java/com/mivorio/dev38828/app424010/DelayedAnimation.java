/*
 * Packs a view and its animation into a Runnable, so the start can be posted to a Handler and
 * happen later.
 */
package com.mivorio.dev38828.app424010;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when run.
 */
public class DelayedAnimation implements Runnable {
    private final View view;
    private final Animation animation;

    public DelayedAnimation(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
