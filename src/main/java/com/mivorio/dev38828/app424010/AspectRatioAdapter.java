/*
 * Builds YouTubeItem rows for a RecyclerView from entry cursor rows, reading title, description,
 * pubdate and optionally thumb, and cleaning the description along the way. List updates are
 * diffed row by row with EntryDiffCallback. Click handlers read the video_id column at the tapped
 * adapter position to build intents.
 */
package com.mivorio.dev38828.app424010;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.util.DiffUtil;
import android.view.View;

import java.util.Date;

/**
 * Adapter that turns feed entry rows from a cursor into YouTube list items. A tap opens the video
 * and a long press shares its title and link.
 */
public final class AspectRatioAdapter
    extends CursorItemAdapter
    implements OnItemLongClickListener, OnItemClickListener
{
    protected boolean loaded;
    /**
     * The theme's colorPrimary, used as the accent colour whenever the configured accent colour is
     * 0.
     */
    private int primaryColor;
    /**
     * When false, the thumb column is not read and every item gets a null thumbnail.
     */
    protected boolean thumbnailsEnabled;
    
    public AspectRatioAdapter(Context context, String aspectRatio)
    {
        super(new ItemLayout(R.layout.list_4x3_title_desc_date_01), aspectRatio);
        initialize();
        primaryColor = ThemeUtils.resolveColor(context, R.attr.colorPrimary);
        thumbnailsEnabled = true;
        loaded = false;
    }
    
    /**
     * Rows match on their id columns, and contents are compared column by column. Move detection
     * is off, so moved rows appear as removals plus insertions.
     */
    @Override
    protected final DiffUtil.DiffResult calculateDiff(Cursor oldCursor, Cursor newCursor, int oldIdColumn, int newIdColumn)
    {
        return DiffUtil.calculateDiff(new EntryDiffCallback(oldCursor, newCursor, oldIdColumn, newIdColumn), false);
    }
    
    @Override
    public final ListItem buildItem(Context context, Cursor cursor, int position)
    {
        // A null cursor yields a null item rather than an exception.
        if (cursor == null)
        {
            return null;
        }
        String thumb;
        if (thumbnailsEnabled)
        {
            thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        } else
        {
            thumb = null;
        }
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        // Descriptions equal to the title or empty become null. Others lose leading whitespace, so
        // "  Hello" becomes "Hello", and a description of only spaces becomes "" rather than null.
        if (description != null && (description.equals(title) || description.equals("")))
        {
            description = null;
        } else
        if (description != null)
        {
            description = description.replaceAll("^\\s+", "");
        }
        String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        Date date = pubDate != null && !pubDate.equals("") ? DateParser.parse(pubDate) : null;
        // The publication date doubles as the thumbnail's cache signature
        return new YouTubeItem.Builder()
                .setTitle(title)
                .setDescription(description)
                .setPubDate(date)
                .setThumb(thumb, pubDate != null && !pubDate.equals("") ? new com.bumptech.glide.signature.StringSignature(pubDate) : com.bumptech.glide.signature.EmptySignature.obtain())
                .setLayoutConfig(layoutConfig)
                .setAspectRatio(aspectRatio)
                .setImageMode(imageConfig.mode)
                .setContext(context)
                .setPosition(position)
                .setOnItemLongClickListener(this)
                .setOnItemClickListener(this)
                .setAccentColor(colorConfig.accentColor != 0 ? colorConfig.accentColor : primaryColor)
                .build();
    }
    
    /**
     * Always returns true, so the long press is consumed even when no share happens.
     * getAdapterPosition is negative (NO_POSITION) while a row has no bound position, and nothing
     * is shared then.
     */
    @Override
    public final boolean onItemLongClick(View view, ItemViewHolder holder)
    {
        int position = holder.getAdapterPosition();
        Cursor cursor = getItemCursor(position);
        if (position >= 0)
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The title and the video's link, e.g. "Title: http://www.youtube.com/watch?v=ID"; either
            // alone when the other is missing.
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
            String text = videoId == null || videoId.equals("") ? "" : (new StringBuilder("http://www.youtube.com/watch?v=")).append(videoId).toString();
            if (title != null && !title.equals(""))
            {
                text = text.equals("") ? title : (new StringBuilder()).append(title).append(": ").append(text).toString();
            }
            intent.putExtra(Intent.EXTRA_TEXT, text);
            view.getContext().startActivity(Intent.createChooser(intent, view.getContext().getString(R.string.share_using)));
        }
        return true;
    }
    
    @Override
    public final void onItemClick(View view, ItemViewHolder holder)
    {
        // A negative position means the row is no longer bound, so the tap is ignored.
        int position = holder.getAdapterPosition();
        Cursor cursor = getItemCursor(position);
        if (position < 0)
        {
            return;
        }
        String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        String url;
        if (videoId == null || videoId.equals(""))
        {
            url = "";
        } else
        {
            url = (new StringBuilder("http://www.youtube.com/watch?v=")).append(videoId).toString();
        }
        Intent intent = null;
        if (videoId != null && !videoId.equals(""))
        {
            // Prefers the YouTube app scheme and passes the id also as a VIDEO_ID extra.
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((new StringBuilder("vnd.youtube:")).append(videoId).toString()));
            appIntent.putExtra("VIDEO_ID", videoId);
            intent = appIntent;
            // Fall back to the web page when no app handles the YouTube scheme
            if (view.getContext().getPackageManager().queryIntentActivities(appIntent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0)
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } else
        if (url != null && !url.equals(""))
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Intent stays null when video_id is missing or empty, and the tap then does nothing.
        if (intent != null)
        {
            try
            {
                view.getContext().startActivity(intent);
                return;
            }
            catch (ActivityNotFoundException e)
            {
                // If the resolved activity still cannot be launched, retries with the web link.
                // Any failure of that retry is swallowed.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try
                {
                    view.getContext().startActivity(browserIntent);
                    return;
                }
                catch (Exception exception)
                {
                    return;
                }
            }
        }
    }
}
