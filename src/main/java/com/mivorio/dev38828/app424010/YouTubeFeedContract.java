/*
 * Content URIs for the YouTube feed provider's channel and entry tables, all under one authority.
 * Each contract inherits the standard _ID column from BaseColumns.
 */
package com.mivorio.dev38828.app424010;

import android.net.Uri;
import android.provider.BaseColumns;

public final class YouTubeFeedContract
{

    public static final class ChannelsContract
        implements BaseColumns
    {

        public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev38828.app424010.provider.YouTubeFeed/channels");
    }

    public static final class EntriesContract
        implements BaseColumns
    {

        public static final Uri CONTENT_LIST_URI = Uri.parse("content://com.mivorio.dev38828.app424010.provider.YouTubeFeed/entrieslist");
        public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev38828.app424010.provider.YouTubeFeed/entries");
    }

}
