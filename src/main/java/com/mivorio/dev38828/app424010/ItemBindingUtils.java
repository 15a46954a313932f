/*
 * Abstract hook that fills an ItemViewHolder's views from a ListItem.
 */
package com.mivorio.dev38828.app424010;

/**
 * Shows a list item in the views of a row.
 */
public abstract class ItemBindingUtils
{

    public abstract void bind(ItemViewHolder holder, ListItem item);
}
