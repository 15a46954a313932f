/*
 * Multiplies by the display density and rounds: 10 dp at density 1.5 gives 15 px.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public final class DensityUtils
{

    private DensityUtils()
    {
    }

    public static int dpToPx(Context context, float dp)
    {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
