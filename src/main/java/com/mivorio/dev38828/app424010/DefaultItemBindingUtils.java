/*
 * Runs on every bind of a recycled holder, so each view is reset as well as filled: empty texts
 * are hidden, and a row without an image URL clears its old request and picture.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Binds title, description and date as text, hiding empty ones, and loads the thumbnail with
 * Glide, keyed by the item's signature.
 */
public class DefaultItemBindingUtils extends ItemBindingUtils
{

    @Override
    public void bind(ItemViewHolder holder, ListItem item)
    {
        Context context = holder.itemView.getContext();
        setText(holder.title, item.getTitle());
        setText(holder.description, item.getDescription());
        Date pubDate = item.getPubDate();
        // Shows an abbreviated date without the time, in the device's locale and format.
        setText(holder.date, pubDate == null ? null : DateUtils.formatDateTime(context, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
        if (holder.image != null)
        {
            ListItem.ImageOptions.Builder options = item.toListOptions(context);
            if (options.imageUrl == null || options.imageUrl.equals(""))
            {
                // Clearing cancels any load still pending for a previous item, so its image cannot
                // land on this row later.
                Glide.clear(holder.image);
                holder.image.setImageDrawable(null);
            } else
            {
                DrawableRequestBuilder<String> request = Glide.with(context).load(options.imageUrl).centerCrop();
                // A signature becomes part of Glide's cache key, so a changed signature loads the
                // image again instead of reusing the cached one.
                if (options.signature != null)
                {
                    request = request.signature(options.signature);
                }
                // 0 is never a valid resource id, so only positive ids are used.
                if (options.placeholderId > 0)
                {
                    request = request.placeholder(options.placeholderId);
                }
                request.into(holder.image);
            }
        }
    }

    private static void setText(TextView view, CharSequence text)
    {
        if (view != null)
        {
            view.setText(text);
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
