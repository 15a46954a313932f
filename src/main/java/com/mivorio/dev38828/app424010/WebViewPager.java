/*
 * Subclasses ViewPager with only the two constructors it needs to be created in code or inflated
 * from layout XML.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The item pager; a WebView that can still scroll sideways keeps the swipe.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
