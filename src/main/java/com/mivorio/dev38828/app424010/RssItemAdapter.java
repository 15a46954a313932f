/*
 * Turns feed rows from a cursor into list items showing a title, the plain text and a parsed date.
 * When a row's tap or share button is pressed, the holder's current adapter position is looked up.
 * That row's cursor is fetched through getItemCursor and passed, with the position, to the
 * listener given at construction.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;

import java.util.Date;

/**
 * The RSS list's rows: title, date and the text without its markup; a tap opens the item, the
 * share button shares it. The cursor is moved to the row before either listener is called.
 */
public class RssItemAdapter extends CursorItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(Cursor cursor, int pos);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int pos);
    }

    private final OnItemClickListener clickListener;
    private final OnItemShareListener shareListener;

    public RssItemAdapter(OnItemClickListener clickListener, OnItemShareListener shareListener) {
        super(new ItemLayout(R.layout.rss_item), null);
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        initialize();
    }

    @Override
    public ListItem buildItem(Context context, Cursor cursor, int position) {
        return new RssItem.Builder()
                .setLayoutConfig(layoutConfig)
                .setContext(context)
                .setPosition(position)
                .setOnItemClickListener(new com.mivorio.dev38828.app424010.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, ItemViewHolder holder) {
                        // Read at tap time rather than bind time, so a row that moved since
                        // binding reports its current position.
                        final int pos = holder.getAdapterPosition();
                        clickListener.onItemClick(getItemCursor(pos), pos);
                    }
                })
                .build(cursor);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set again on every bind, replacing the previous listener; the row layout must contain a
        // share view or this throws NullPointerException.
        holder.itemView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int pos = holder.getAdapterPosition();
                shareListener.onItemShare(getItemCursor(pos), pos);
            }
        });
    }

    static final class RssItem extends ListItem {

        private final String title;
        private final String text;
        private final Date pubDate;

        private RssItem(Builder builder, Cursor cursor) {
            super(builder);
            // Every column is read here once, so the item keeps its values after the cursor moves;
            // a missing column throws IllegalArgumentException.
            title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String html = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            // A null or empty description falls back to the summary column.
            if (html == null || html.equals("")) {
                html = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            }
            // Html.fromHtml drops the markup and trim removes the outer whitespace, so "<p> Hi
            // </p>" gives "Hi". The text stays null when the summary it falls back to is null.
            text = html == null ? null : Html.fromHtml(html).toString().trim();
            pubDate = DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        }

        static final class Builder extends ListItem.Builder<RssItem, Builder> {
            @Override
            protected Builder self() {
                return this;
            }

            RssItem build(Cursor cursor) {
                return new RssItem(this, cursor);
            }
        }

        @Override
        public ImageOptions.Builder buildOptions(Context context) {
            // Only the item is set, and toListOptions and toOptions each get a fresh builder from
            // here.
            final ImageOptions.Builder options = new ImageOptions.Builder();
            options.item = this;
            return options;
        }

        @Override
        public CharSequence getDescription() {
            return text;
        }

        @Override
        public CharSequence getFooter() {
            return null;
        }

        @Override
        public Date getPubDate() {
            return pubDate;
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public ImageOptions.Builder toListOptions(Context context) {
            return buildOptions(context);
        }

        @Override
        public ImageOptions.Builder toOptions(Context context) {
            return buildOptions(context);
        }
    }
}
