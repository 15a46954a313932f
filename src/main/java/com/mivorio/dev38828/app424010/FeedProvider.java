/*
 * Maps four URI shapes onto two SQLite tables: a table URI addresses every row, and a row URI
 * ending in a number adds an "_id = ?" constraint through where and args. Reads register the
 * request URI for change notices, and writes notify it only when a row actually changed, so
 * observers of that URI reload. Items come back in ITEMS_ORDER unless the caller gives a sort
 * order. Channels are deduplicated by link on insert.
 */
package com.mivorio.dev38828.app424010;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The RSS reader's channels and their items, kept in SQLite.
 */
public class FeedProvider extends ContentProvider {

    public static final String AUTHORITY = "com.mivorio.dev38828.app424010.provider.RssFeed";

    public static final class ChannelsTable implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemsTable implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "channels", CHANNELS);
        MATCHER.addURI(AUTHORITY, "channels/#", CHANNEL_ID);
        MATCHER.addURI(AUTHORITY, "items", ITEMS);
        MATCHER.addURI(AUTHORITY, "items/#", ITEM_ID);
    }

    /**
     * Newest rows first (RssService adds a feed's items last to first, so this is feed order), the
     * same for the list and the pager, whose positions must agree.
     */
    private static final String ITEMS_ORDER = "_id DESC";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper opens or creates rss.db only on the first getReadableDatabase or
        // getWritableDatabase call, so provider start-up does no disk work.
        helper = new SQLiteOpenHelper(getContext(), "rss.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // link is UNIQUE, so a second channel with the same link cannot be stored; insert
                // looks for it first.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                        + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
                        + " pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * A table URI and its row URI resolve to the same table; any other URI, including a row URI
     * whose last segment is not digits, throws IllegalArgumentException.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return "channels";
            case ITEMS:
            case ITEM_ID:
                return "items";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Adds "_id = <id>" for a row URI. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match != CHANNEL_ID && match != ITEM_ID) {
            return selection;
        }
        String idSelection = "_id = ?";
        // The caller's selection is wrapped in parentheses, so an OR inside it cannot escape the
        // id constraint.
        return selection == null ? idSelection : idSelection + " AND (" + selection + ")";
    }

    /** Puts a row URI's id before the selection's own arguments. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != CHANNEL_ID && match != ITEM_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        // For example, items/7 with selection "channel_id = ?" and args {"3"} becomes "_id = ? AND
        // (channel_id = ?)" with {"7", "3"}; the id comes first because its placeholder does.
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Only items get a default order; a channels query with no sort order has no ORDER BY.
        if (sortOrder == null && table.equals("items")) {
            sortOrder = ITEMS_ORDER;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        // Registers the requested URI, which the write methods notify after a change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }

    /**
     * A channel whose link is already known is not added again: its row's URI comes back.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (table.equals("channels")) {
            Cursor known = db.query("channels", new String[] {"_id"}, "link = ?",
                    new String[] {values.getAsString("link")}, null, null, null);
            try {
                if (known.moveToFirst()) {
                    // Nothing changed in this case, so no change is notified.
                    return ContentUris.withAppendedId(ChannelsTable.CONTENT_URI, known.getLong(0));
                }
            } finally {
                known.close();
            }
        }
        // SQLiteDatabase.insert returns -1 on failure, such as a constraint violation; the caller
        // then gets null.
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        // The row URI is built from the matched table's content URI, not from the URI passed in,
        // so inserting through items/5 still yields items/ followed by the new id.
        Uri rowUri = ContentUris.withAppendedId(table.equals("channels") ? ChannelsTable.CONTENT_URI
                : ItemsTable.CONTENT_URI, id);
        // Notifies the URI passed in, not the new row URI.
        notifyChange(uri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        // When no rows matched, nothing is notified, so observers do not reload needlessly.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
