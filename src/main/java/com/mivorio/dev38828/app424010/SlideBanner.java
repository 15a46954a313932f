/*
 * Base for a banner that a subclass defines through its layout id, a show condition and a view
 * setup step. show calls getLayoutId, shouldShow and then prepareView before adding the inflated
 * view to the given container. On small screens it also schedules the banner to slide vertically
 * out of view 20 seconds later. The attach, detach and dismiss hooks do nothing by default.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class SlideBanner
{


BannerHost host;
    boolean showing;
    boolean dismissed;
    boolean loaded;

    public SlideBanner()
{
    showing = false;
    dismissed = false;
}

    protected abstract int getLayoutId();

    protected abstract boolean shouldShow();

    protected void onAttach(Activity activity)
{
}

    protected void onDetach(Activity activity)
{
}

    protected abstract boolean prepareView(Activity activity, View view);

    protected void onDismiss(Activity activity)
{
}

    public boolean show(Activity activity, ViewGroup viewGroup, ViewUtils.ScrollDirection scrollDirection)
{
    // Null arguments return false before any subclass hook runs.
    if(activity == null || viewGroup == null)
        return false;
    LayoutInflater inflater = activity.getLayoutInflater();
    int layoutId = getLayoutId();
    View view = null;
    // If shouldShow is false or there is no inflater, view stays null and show returns false
    // without adding anything.
    if(shouldShow() && inflater != null)
    {
        // Inflating with a null root means the XML root's layout attributes are not applied.
        view = inflater.inflate(layoutId, null);
        if(view != null)
            prepareView(activity, view);
    }
    if(view == null)
        return false;
    viewGroup.addView(view);
    // On small screens the banner slides out after a delay
    Handler handler;
    DelayedAnimation delayedAnimation;
    switch(scrollDirection)
    {
    // On larger screens DOWN and UP add the banner and return true without scheduling any
    // animation.
    case DOWN:
        if(!ViewUtils.DisplayHelper.isSmallScreen(activity))
            return true;
        // new Handler() binds to the calling thread's Looper, so show must run on a thread that
        // has one, normally the main thread.
        handler = new Handler();
        // The banner moves down by its own full height over 500 ms.
        TranslateAnimation downAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
        downAnimation.setDuration(500L);
        downAnimation.setInterpolator(new AccelerateInterpolator(1.0F));
        downAnimation.setAnimationListener(new SlideAnimationListener(view));
        delayedAnimation = new DelayedAnimation(view, downAnimation);
        break;

    case UP:
        if(!ViewUtils.DisplayHelper.isSmallScreen(activity))
            return true;
        handler = new Handler();
        // Same as the DOWN case except that -1 moves the banner up by its full height.
        TranslateAnimation upAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1F);
        upAnimation.setDuration(500L);
        upAnimation.setInterpolator(new AccelerateInterpolator(1.0F));
        upAnimation.setAnimationListener(new SlideAnimationListener(view));
        delayedAnimation = new DelayedAnimation(view, upAnimation);
        break;

    // Any other direction adds the banner and schedules nothing.
    default:
        return true;
    }
    // 20000 ms puts the DelayedAnimation for this view 20 seconds after show.
    handler.postDelayed(delayedAnimation, 20000L);
    return true;
}
}
