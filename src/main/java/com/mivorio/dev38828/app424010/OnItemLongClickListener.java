/*
 * Returning true from the long-press callback consumes the press, so no further handling follows.
 */
package com.mivorio.dev38828.app424010;

import android.view.View;

/**
 * Called when a list item is long pressed; returns whether the press was consumed.
 */
public interface OnItemLongClickListener
{

    public abstract boolean onItemLongClick(View view, ItemViewHolder holder);
}
