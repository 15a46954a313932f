/*
 * Maps four URI patterns onto two SQLite tables: a bare path addresses a whole table, and a
 * numeric suffix addresses one row by _id. query, update and delete all pass through where and
 * args, which add the _id test for row URIs. A channel insert first looks up its link and reuses
 * that row. Writes that change rows call notifyChange on the URI they were given.
 */
package com.mivorio.dev38828.app424010;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The YouTube feed store at YouTubeFeedContract's authority: channels (one per feed link) and
 * their entries, in SQLite. Query cursors are notified when rows are written.
 */
public class YouTubeFeedProvider extends ContentProvider
{
    private static final String AUTHORITY = "com.mivorio.dev38828.app424010.provider.YouTubeFeed";
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ENTRIES = 3;
    private static final int ENTRY_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        MATCHER.addURI(AUTHORITY, "channels", CHANNELS);
        // The "#" matches one numeric segment, so "channels/7" is a row URI while "channels/abc"
        // matches nothing.
        MATCHER.addURI(AUTHORITY, "channels/#", CHANNEL_ID);
        MATCHER.addURI(AUTHORITY, "entries", ENTRIES);
        MATCHER.addURI(AUTHORITY, "entries/#", ENTRY_ID);
    }

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper
    {
        Helper(Context context)
        {
            super(context, "youtube_feed.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // next_link is the feed's rel="next" address, where the next page is fetched from.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT, next_link TEXT)");
            // entries.channel_id holds a channels _id but has no foreign key, so deleting a
            // channel row leaves its entries in place.
            db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    @Override
    public boolean onCreate()
    {
        // The database file is opened on the first getReadableDatabase or getWritableDatabase
        // call, which runs Helper.onCreate if the file is new.
        helper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri)
    {
        // Every operation, getType included, starts here, so an unknown URI throws
        // IllegalArgumentException everywhere.
        switch (MATCHER.match(uri))
        {
            case CHANNELS:
            case CHANNEL_ID:
                return "channels";
            case ENTRIES:
            case ENTRY_ID:
                return "entries";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The selection, narrowed to the row when the URI names one.
     */
    private static String[] args(Uri uri, String[] selectionArgs)
    {
        int match = MATCHER.match(uri);
        if (match != CHANNEL_ID && match != ENTRY_ID)
        {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The id comes first because where puts "_id = ?" before the caller's selection. For
        // example, "entries/5" with "channel_id = ?" and {"2"} gives "_id = ? AND (channel_id =
        // ?)" with {"5", "2"}.
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0)
        {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private static String where(Uri uri, String selection)
    {
        int match = MATCHER.match(uri);
        if (match != CHANNEL_ID && match != ENTRY_ID)
        {
            return selection;
        }
        String byId = "_id = ?";
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String table = table(uri);
        if (sortOrder == null && table.equals("entries"))
        {
            // Newest first by pubdate, compared as text, with ties broken by ascending _id.
            sortOrder = "pubdate DESC, _id";
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        // More than one path segment means a single row, so "channels/3" gives
        // vnd.android.cursor.item/vnd.mivorio.channels.
        return "vnd.android.cursor." + (uri.getPathSegments().size() > 1 ? "item" : "dir") + "/vnd.mivorio." + table(uri);
    }

    /**
     * A channel whose link is already stored is not added again: its row's URI is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = -1;
        if (table.equals("channels"))
        {
            // The lookup comes before the insert because the UNIQUE link column would make a
            // second insert of the same link fail and return -1.
            Cursor cursor = db.query("channels", new String[] { "_id" }, "link = ?", new String[] { values.getAsString("link") }, null, null, null);
            if (cursor.moveToFirst())
            {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        if (id == -1)
        {
            id = db.insert(table, null, values);
            if (id == -1)
            {
                return null;
            }
            // Only a new row triggers notifyChange; reusing an existing channel changes nothing.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // The URI is built on the table's base URI, so inserting through a row URI still returns
        // table/newId.
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        if (count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        if (count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
