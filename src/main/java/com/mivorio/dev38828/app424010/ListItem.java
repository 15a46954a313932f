/*
 * Abstract row model. Its common settings (layout, aspect ratio, image mode, position, accent
 * colour, click listeners and context) are gathered by a self-typed builder and copied into final
 * fields. Subclasses supply the texts, the date and the image options. ItemViewHolder reads the
 * two listener fields directly to dispatch taps.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;

import com.bumptech.glide.load.Key;

import java.util.Date;

/**
 * A bound list row: its texts, its image request and the listeners and settings the adapter gave
 * it. Made only through a builder.
 */
public abstract class ListItem implements Item
{

    /**
     * The image of an item: a Glide request whose signature is the cache key.
     */
    public static final class ImageOptions
    {

        /**
         * Mutable holder with public fields for one image request. Only imageStyle has a chaining
         * setter; the other fields are assigned directly.
         */
        public static final class Builder
        {
            public ListItem item;
            public String imageUrl;
            public Key signature;
            public int version;
            /**
             * A drawable shown while the image loads, -1 for none.
             */
            public int placeholderId;
            public int imageStyle;

            public Builder setImageStyle(int imageStyle)
            {
                this.imageStyle = imageStyle;
                return this;
            }
        }
    }

    /**
     * Self-typed builder; self() returns the concrete builder so setters chain.
     */
    public static abstract class Builder<T extends ListItem, B extends Builder<T, B>>
    {
        /**
         * Fields left unset stay null or 0 in the built item.
         */
        private ItemLayout layoutConfig;
        private String aspectRatio;
        private int imageMode;
        private Context context;
        private int position;
        private OnItemLongClickListener onItemLongClickListener;
        private OnItemClickListener onItemClickListener;
        private int accentColor;

        /**
         * Each concrete builder returns this, typed as itself, so a chain such as setPosition then
         * setContext can still reach setters declared in the subclass.
         */
        protected abstract B self();

        public final B setLayoutConfig(ItemLayout layoutConfig)
        {
            this.layoutConfig = layoutConfig;
            return self();
        }

        public final B setAspectRatio(String aspectRatio)
        {
            this.aspectRatio = aspectRatio;
            return self();
        }

        public final B setImageMode(int imageMode)
        {
            this.imageMode = imageMode;
            return self();
        }

        public final B setContext(Context context)
        {
            this.context = context;
            return self();
        }

        public final B setPosition(int position)
        {
            this.position = position;
            return self();
        }

        public final B setOnItemLongClickListener(OnItemLongClickListener listener)
        {
            onItemLongClickListener = listener;
            return self();
        }

        public final B setOnItemClickListener(OnItemClickListener listener)
        {
            onItemClickListener = listener;
            return self();
        }

        public final B setAccentColor(int accentColor)
        {
            this.accentColor = accentColor;
            return self();
        }
    }

    public final ItemLayout layoutConfig;
    public final String aspectRatio;
    public final int imageMode;
    public final Context context;
    public final int position;
    public final OnItemLongClickListener onItemLongClickListener;
    public final OnItemClickListener onItemClickListener;
    public final int accentColor;

    /**
     * Copies every builder field, so later changes to the builder do not reach an item already
     * built. Referenced objects such as the listeners and the context are the same instances.
     */
    protected ListItem(ListItem.Builder<?, ?> builder)
    {
        layoutConfig = builder.layoutConfig;
        aspectRatio = builder.aspectRatio;
        imageMode = builder.imageMode;
        context = builder.context;
        position = builder.position;
        onItemLongClickListener = builder.onItemLongClickListener;
        onItemClickListener = builder.onItemClickListener;
        accentColor = builder.accentColor;
    }

    public abstract ImageOptions.Builder buildOptions(Context context);

    public abstract CharSequence getDescription();

    public abstract CharSequence getFooter();

    public abstract Date getPubDate();

    public abstract CharSequence getTitle();

    public abstract ImageOptions.Builder toListOptions(Context context);

    public abstract ImageOptions.Builder toOptions(Context context);

    /**
     * The image style is the adapter's image mode.
     */
    public int getImageStyle(Context context)
    {
        // The context argument is not used here; a subclass overriding this may use it.
        return imageMode;
    }
}
