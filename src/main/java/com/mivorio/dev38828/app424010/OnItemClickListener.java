/*
 * The callback a list row calls when it is tapped, with its view and holder.
 */
package com.mivorio.dev38828.app424010;

import android.view.View;

/**
 * Called when a list item is tapped.
 */
public interface OnItemClickListener
{

    public abstract void onItemClick(View view, ItemViewHolder holder);
}
