/*
 * Each theme helper resolves one attribute against the context's theme and returns null or 0 when
 * the attribute is unset instead of throwing. resolvePrimaryColor reads a given style instead, and
 * toOpaqueColor is plain arithmetic.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads values of the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The attribute's string, null if it has none.
     */
    public static String resolveString(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at a string resource yields
        // the resource's text.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.string != null) {
            return value.string.toString();
        }
        return null;
    }

    /**
     * The resource id the attribute points at, 0 if none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The attribute's colour, 0 if it has none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }

    /**
     * The style resource the attribute points at, 0 if none.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false leaves a reference unresolved, so the id it names is returned rather than
        // the value behind it.
        if (context.getTheme().resolveAttribute(attr, value, false)) {
            return value.type == TypedValue.TYPE_REFERENCE || value.type == TypedValue.TYPE_ATTRIBUTE ? value.data : 0;
        }
        return 0;
    }

    /**
     * The colorPrimary that the style sets, 0 if none.
     */
    public static int resolvePrimaryColor(Context context, int style) {
        TypedArray array = context.obtainStyledAttributes(style, new int[] { R.attr.colorPrimary });
        try {
            return array.getColor(0, 0);
        } finally {
            // The TypedArray is recycled even if getColor throws.
            array.recycle();
        }
    }

    /**
     * The colour made opaque.
     */
    public static int toOpaqueColor(int color) {
        // Alpha is dropped, so 0x80FF0000 becomes 0xFFFF0000.
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }
}
