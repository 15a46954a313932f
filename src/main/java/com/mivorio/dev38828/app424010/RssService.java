/*
 * Downloads one feed per request on the IntentService worker thread and stores its items in
 * FeedProvider under the given channel. fetch opens the connection, parse walks the XML and builds
 * one ContentValues per item or entry, and readField fills each one from the tags inside it.
 * onHandleIntent then matches rows by channel and link, updating or inserting them. It can also
 * remove the channel's rows that the feed no longer lists, and it records the channel's refresh
 * time in shared preferences.
 */
package com.mivorio.dev38828.app424010;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an RSS 2.0 or Atom feed into FeedProvider's items for a channel. Extras: URL, CHANNEL_ID,
 * MEDIA_SUPPORT, REMOVE_ITEMS_NOT_IN_FEED. Broadcasts FEED_STARTING, then FEED_PROCESSED with
 * STARTING=false, also when the fetch fails.
 */
public class RssService extends IntentService {

    private static final String TAG = "RssService";

    public RssService() {
        // The name is given to the IntentService's worker thread and also tags the log lines
        // below.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra("URL");
        // Without CHANNEL_ID, the rows are stored under channel_id -1.
        final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        // FEED_STARTING goes out before any network work, and FEED_PROCESSED is sent from finally,
        // so a listener always gets the pair; setPackage keeps both inside this app.
        sendBroadcast(new Intent("com.mivorio.dev38828.app424010.intent.action.FEED_STARTING")
                .setPackage(getPackageName()).putExtra("URL", url));
        try {
            final List<ContentValues> items = fetch(url, intent.getBooleanExtra("MEDIA_SUPPORT", false));
            // One timestamp is shared by every row written in this pass and by the refresh date
            // saved at the end.
            final String now = DateParser.now();
            final String channel = Long.toString(channelId);
            final ContentResolver cr = getContentResolver();
            final boolean removeItems = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            // Rows left unmarked by the loop below have left the feed.
            final ContentValues unmarked = new ContentValues();
            unmarked.put("last_update", "");
            // Blanking last_update for the whole channel must happen before the loop, because the
            // loop stamps now onto every row it matches again; the delete after the loop then
            // removes the rows the loop left blank.
            if (removeItems) {
                cr.update(FeedProvider.ItemsTable.CONTENT_URI, unmarked, "channel_id = ?", new String[] {channel});
            }
            // Last item first: the newest rows come first in the provider's order.
            for (int i = items.size() - 1; i >= 0; i--) {
                final ContentValues item = items.get(i);
                // A podcast's itunes:duration has no column here.
                item.remove("duration");
                item.put("channel_id", channelId);
                item.put("last_update", now);
                // Rows are matched by channel and link: a hit rewrites that row in place and keeps
                // its _id, while a miss, or an item without a link, becomes a new row.
                final String link = item.getAsString("link");
                if (link == null || cr.update(FeedProvider.ItemsTable.CONTENT_URI, item,
                        "channel_id = ? AND link = ?", new String[] {channel, link}) == 0) {
                    cr.insert(FeedProvider.ItemsTable.CONTENT_URI, item);
                }
            }
            if (removeItems) {
                cr.delete(FeedProvider.ItemsTable.CONTENT_URI, "channel_id = ? AND last_update = ?", new String[] {channel, ""});
            }
            // This is reached only when the fetch and all writes finished without an exception;
            // the key is the channel id as text, e.g. "12".
            getSharedPreferences("com.mivorio.dev38828.app424010.RssRefreshDates", Context.MODE_PRIVATE)
                    .edit().putString(channel, now).apply();
        } catch (IOException e) {
            // Only network and parse failures are caught here; in either case the finally block
            // still reports FEED_PROCESSED.
            Log.w(TAG, "Feed not loaded: " + url, e);
        } catch (XmlPullParserException e) {
            Log.w(TAG, "Feed not read: " + url, e);
        } finally {
            sendBroadcast(new Intent("com.mivorio.dev38828.app424010.intent.action.FEED_PROCESSED")
                    .setPackage(getPackageName()).putExtra("URL", url).putExtra("STARTING", false));
        }
    }

    /**
     * Also read by Playlist.PlaylistExpander for a podcast's feed.
     */
    static List<ContentValues> fetch(String url, boolean mediaSupport) throws IOException, XmlPullParserException {
        // Both timeouts are 15000 ms. The stream is closed before the connection, and the
        // connection is disconnected even when parsing throws.
        final HttpURLConnection connection = HttpDownloader.openConnection(url, null, null, 15000, 15000);
        try {
            // Any status other than 200 becomes an IOException such as "HTTP 404", so an error
            // page is never parsed as a feed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            try {
                return parse(in, mediaSupport);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * RSS 2.0 items and Atom entries, in feed order.
     */
    private static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        // Prefixed names as written, such as "content:encoded" and "media:content".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        final List<ContentValues> items = new ArrayList<ContentValues>();
        ContentValues item = null;
        // item is non-null only between the start and end of an item or entry, so channel-level
        // tags such as the feed's own title are skipped.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            final String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("item") || name.equals("entry")) {
                    item = new ContentValues();
                } else if (item != null) {
                    readField(parser, name, item, mediaSupport);
                }
            } else if (event == XmlPullParser.END_TAG && item != null
                    && (name.equals("item") || name.equals("entry"))) {
                items.add(item);
                item = null;
            }
        }
        return items;
    }

    /**
     * Maps one start tag inside an item to a column. Text fields use nextText, which throws
     * XmlPullParserException if the element has child elements. A repeated title or link
     * overwrites the earlier one, but the date keeps the first of pubDate, published or updated;
     * for example, an entry with published followed by updated keeps published.
     */
    private static void readField(XmlPullParser parser, String name, ContentValues item, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        if (name.equals("title") || name.equals("description") || name.equals("summary")) {
            item.put(name, parser.nextText().trim());
        } else if (name.equals("content") || name.equals("content:encoded")) {
            item.put("content", parser.nextText().trim());
        } else if (name.equals("link")) {
            // An RSS link carries its address as text and an Atom link carries it in href; among
            // href links, only one with no rel or with rel "alternate" is stored.
            final String href = parser.getAttributeValue(null, "href");
            final String rel = parser.getAttributeValue(null, "rel");
            if (href == null) {
                item.put("link", parser.nextText().trim());
            } else if (rel == null || rel.equals("alternate")) {
                item.put("link", href);
            }
        } else if ((name.equals("pubDate") || name.equals("published") || name.equals("updated"))
                && !item.containsKey("pubdate")) {
            item.put("pubdate", parser.nextText().trim());
        } else if (mediaSupport && (name.equals("enclosure")
                || name.equals("media:content") && !item.containsKey("media_link"))) {
            // An enclosure wins over media:content, which may be a picture.
            item.put("media_link", parser.getAttributeValue(null, "url"));
        } else if (mediaSupport && name.equals("media:thumbnail")) {
            item.put("thumb", parser.getAttributeValue(null, "url"));
        } else if (name.equals("itunes:duration")) {
            // The duration is kept for other callers of fetch; onHandleIntent removes it before
            // storing.
            item.put("duration", parser.nextText().trim());
        }
    }
}
