/*
 * Builds a new two-colour gradient on each call, blending from the first colour at the bottom edge
 * into the second at the top.
 */
package com.mivorio.dev38828.app424010;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The gradient laid behind a banner over a background image.
 */
public final class ScrimFactory {
    static Drawable createScrim() {
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0x99000000, 0x00000000 });
    }
}
