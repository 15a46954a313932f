/*
 * Static view helpers: a small-screen check, the scroll direction handed to banners when they
 * slide in, and replacement of a view by a freshly inflated layout at the same place in its
 * parent.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils
{

    public static final class DisplayHelper
    {

        // A screen at most 500 pixels high counts as small
        public static boolean isSmallScreen(Context context)
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (context != null)
            {
                // An activity reports its window's default display; other contexts use their
                // resources' metrics.
                if (context instanceof Activity)
                {
                    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                } else
                {
                    Resources resources = context.getResources();
                    displayMetrics = new DisplayMetrics();
                    if (resources != null)
                    {
                        displayMetrics = resources.getDisplayMetrics();
                    }
                }
            }
            boolean largeScreen;
            // A null context counts as large, so the method returns false. Example: 480 px high is
            // small and 800 px is not.
            if (context != null && displayMetrics != null && displayMetrics.heightPixels <= 500)
            {
                largeScreen = false;
            } else
            {
                largeScreen = true;
            }
            return !largeScreen;
        }

        public DisplayHelper()
        {
        }
    }

    /**
     * Passed to SlideBanner.show; showBannerAd always uses NONE.
     */
    public enum ScrollDirection
    {
        NONE,
        DOWN,
        UP
    }


    // Replaces the view with a newly inflated layout at the same position in its parent
    public static View replaceView(View view, int layoutId)
    {
        View replacement = null;
        if (view != null)
        {
            LayoutInflater inflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null)
            {
                ViewGroup parent = (ViewGroup)view.getParent();
                if (parent != null)
                {
                    int index = parent.indexOfChild(view);
                    parent.removeView(view);
                    // Inflating against the parent without attaching gives the new view the
                    // parent's layout params. Adding it back at the old index keeps sibling order.
                    // The method returns null when the view, inflater or parent is missing.
                    replacement = inflater.inflate(layoutId, parent, false);
                    parent.addView(replacement, index);
                    return replacement;
                }
            }
        }
        return replacement;
    }
}
