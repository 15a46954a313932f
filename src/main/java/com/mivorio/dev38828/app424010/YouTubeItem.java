/*
 * Immutable list item for one feed video, holding title, description, publish date and thumbnail
 * settings. Its self-typed builder lets subclasses chain inherited setters. Both the list options
 * and the detail options come from buildOptions, which hands the thumbnail URL and its Glide
 * signature key to the image loader.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;

import com.bumptech.glide.load.Key;

import java.util.Date;

public final class YouTubeItem extends ListItem
{

    /**
     * Self-typed builder, so inherited setters return the concrete builder. B must be the subclass
     * itself, whose self() returns it.
     */
    public static abstract class AbstractBuilder<T extends YouTubeItem, B extends AbstractBuilder<T, B>>
        extends ListItem.Builder<T, B>
    {

        private static String LOG_TAG = "YouTubeItem.AbstractBuilder";
        private String description;
        private Date pubDate;
        private String thumbUrl;
        private Key thumbVersion;
        private int thumbVersions;
        private String title;

        /**
         * Accepts null, which overrides the empty default and then makes getDescription return
         * null.
         */
        public final B setDescription(String description)
        {
            this.description = description;
            return self();
        }

        public final B setPubDate(Date date)
        {
            pubDate = date;
            return self();
        }

        /**
         * The signature key keeps Glide from reusing a cached image when it changes. The version
         * counter is reset to 0 on each call.
         */
        public final B setThumb(String url, Key signature)
        {
            thumbUrl = url;
            thumbVersion = signature;
            thumbVersions = 0;
            return self();
        }

        public final B setTitle(String title)
        {
            this.title = title;
            return self();
        }

        /**
         * Title and description default to empty strings, so items built without those setters do
         * not hold null for them.
         */
        public AbstractBuilder()
        {
            title = "";
            description = "";
        }
    }

    public static final class Builder extends AbstractBuilder<YouTubeItem, Builder>
    {

        private static String LOG_TAG = "YouTubeItem.Builder";

        public final YouTubeItem build()
        {
            return new YouTubeItem(this);
        }

        @Override
        protected final Builder self()
        {
            return this;
        }

        public Builder()
        {
        }
    }


    private final String description;
    private final Date pubDate;
    private final String thumbUrl;
    private final Key thumbVersion;
    private final int thumbVersions;
    private final String title;

    /**
     * Copies every builder field after the superclass has taken its own, so the item does not
     * change if the builder is reused.
     */
    protected <T extends YouTubeItem, B extends AbstractBuilder<T, B>> YouTubeItem(AbstractBuilder<T, B> builder)
    {
        super(builder);
        title = builder.title;
        description = builder.description;
        pubDate = builder.pubDate;
        thumbUrl = builder.thumbUrl;
        thumbVersion = builder.thumbVersion;
        thumbVersions = builder.thumbVersions;
    }

    @Override
    public final ListItem.ImageOptions.Builder buildOptions(Context context)
    {
        ListItem.ImageOptions.Builder options = new ListItem.ImageOptions.Builder();
        options.item = this;
        options.imageUrl = thumbUrl;
        options.signature = thumbVersion;
        options.version = thumbVersions;
        options = options.setImageStyle(getImageStyle(context));
        options.placeholderId = -1;
        return options;
    }

    @Override
    public final CharSequence getDescription()
    {
        return description;
    }

    @Override
    public final CharSequence getFooter()
    {
        // Video items never show a footer.
        return null;
    }

    @Override
    public final Date getPubDate()
    {
        return pubDate;
    }

    @Override
    public final CharSequence getTitle()
    {
        return title;
    }

    @Override
    public final ListItem.ImageOptions.Builder toListOptions(Context context)
    {
        return buildOptions(context);
    }

    @Override
    public final ListItem.ImageOptions.Builder toOptions(Context context)
    {
        return buildOptions(context);
    }
}
