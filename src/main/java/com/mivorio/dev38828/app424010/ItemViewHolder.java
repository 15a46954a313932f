/*
 * Looks up the image, title, description and date views once, and routes row clicks and long
 * clicks to the listeners of whatever ListItem is in item.
 */
package com.mivorio.dev38828.app424010;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one list row and hands taps and long presses to the bound item's listeners.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnLongClickListener
{
    public final ImageView image;
    public final TextView title;
    public final TextView description;
    public final TextView date;
    /**
     * Package-private and mutable; while it is null the row ignores clicks and long clicks.
     */
    ListItem item;

    public ItemViewHolder(View itemView)
    {
        super(itemView);
        // findViewById returns null when the row layout lacks the id, so these fields may be null.
        image = (ImageView) itemView.findViewById(R.id.image);
        title = (TextView) itemView.findViewById(R.id.title);
        description = (TextView) itemView.findViewById(R.id.description);
        date = (TextView) itemView.findViewById(R.id.date);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        if (item != null && item.onItemClickListener != null)
        {
            item.onItemClickListener.onItemClick(view, this);
        }
    }

    @Override
    public boolean onLongClick(View view)
    {
        // False when there is no item or no listener, so the long press is not consumed.
        return item != null && item.onItemLongClickListener != null && item.onItemLongClickListener.onItemLongClick(view, this);
    }
}
