/*
 * Immutable wrapper around one layout resource id, passed to ListItem builders.
 */
package com.mivorio.dev38828.app424010;

/**
 * The layout resource a list item is inflated from.
 */
public final class ItemLayout
{

    public final int layoutResId;

    public ItemLayout(int layoutResId)
    {
        this.layoutResId = layoutResId;
    }
}
