package com.mivorio.dev38828.app424010;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's Atom feed (extra URL) and stores its entries for CHANNEL_ID. With NEXT_PAGE
 * it fetches the page the last fetch's rel="next" link named and keeps earlier entries; a first
 * page with REMOVE_ITEMS_NOT_IN_FEED drops the channel's entries that are no longer in the feed.
 * Broadcasts FEED_STARTING, then FEED_PROCESSED with STARTING=false, on failure too.
 */
public class YouTubeService extends IntentService
{
    private static final String TAG = "YouTubeService";
    /**
     * onDestroy sets this flag on the main thread while the worker thread reads it, hence
     * volatile. It is checked once, after the download, so an abandoned service writes nothing.
     */
    private volatile boolean abandoned;

    public YouTubeService()
    {
        super(TAG);
    }

    @Override
    public void onDestroy()
    {
        abandoned = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            // A null intent returns before FEED_STARTING, so no broadcasts are sent for it.
            return;
        }
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean nextPage = intent.getBooleanExtra("NEXT_PAGE", false);
        sendBroadcast(new Intent("com.mivorio.dev38828.app424010.intent.action.FEED_STARTING").putExtra("URL", url));
        try
        {
            ContentResolver resolver = getContentResolver();
            String channel = Long.toString(channelId);
            String pageUrl = url;
            if (nextPage)
            {
                // For a further page, the URL extra serves only the broadcasts; the address comes
                // from the channel's stored next_link, and a missing cursor or channel row leaves
                // it null.
                pageUrl = null;
                Cursor cursor = resolver.query(YouTubeFeedContract.ChannelsContract.CONTENT_URI, new String[] { "next_link" }, "_id = ?", new String[] { channel }, null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        pageUrl = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
            if (pageUrl == null || pageUrl.equals(""))
            {
                // Returning inside try still runs finally, so when next_link is null or empty,
                // FEED_PROCESSED is sent without any fetch.
                return;
            }
            List<ContentValues> entries = new ArrayList<ContentValues>();
            String next = fetch(pageUrl, entries);
            if (abandoned)
            {
                return;
            }
            String now = DateParser.now();
            List<String> videoIds = new ArrayList<String>();
            for (ContentValues values : entries)
            {
                // The id is never null: fetch keeps only entries that have a video id, so every
                // update key and NOT IN argument is set.
                String videoId = values.getAsString("video_id");
                videoIds.add(videoId);
                values.put("channel_id", channelId);
                values.put("last_update", now);
                if (resolver.update(YouTubeFeedContract.EntriesContract.CONTENT_URI, values, "channel_id = ? AND video_id = ?", new String[] { channel, videoId }) == 0)
                {
                    resolver.insert(YouTubeFeedContract.EntriesContract.CONTENT_URI, values);
                }
            }
            // Only a first page holds the full current feed; deleting after a later page would
            // remove the entries stored from earlier pages.
            if (!nextPage && intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false))
            {
                StringBuilder selection = new StringBuilder("channel_id = ? AND video_id NOT IN (");
                for (int i = 0; i < videoIds.size(); i++)
                {
                    selection.append(i == 0 ? "?" : ",?");
                }
                // For example, ids a, b and c build "channel_id = ? AND video_id NOT IN (?,?,?)"
                // with args {channel, a, b, c}; the channel goes first to match the first
                // placeholder.
                videoIds.add(0, channel);
                resolver.delete(YouTubeFeedContract.EntriesContract.CONTENT_URI, selection.append(")").toString(), videoIds.toArray(new String[videoIds.size()]));
            }
            ContentValues channelValues = new ContentValues();
            // The link is stored even when null, which clears next_link, so a later NEXT_PAGE
            // request returns without fetching.
            channelValues.put("next_link", next);
            resolver.update(YouTubeFeedContract.ChannelsContract.CONTENT_URI, channelValues, "_id = ?", new String[] { channel });
            if (!nextPage)
            {
                // The list shows the entries stored from this fetch on.
                getSharedPreferences("com.mivorio.dev38828.app424010.YouTubeRefreshDates", Context.MODE_PRIVATE).edit().putString(channel, now).apply();
            }
        }
        catch (Exception e)
        {
            // Any failure, from the network to the provider, is only logged; writes made before it
            // stay.
            Log.w(TAG, "Feed " + url + " failed", e);
        }
        finally
        {
            sendBroadcast(new Intent("com.mivorio.dev38828.app424010.intent.action.FEED_PROCESSED").putExtra("URL", url).putExtra("STARTING", false));
        }
    }

    /**
     * Reads the Atom feed's entries into entries and returns its rel="next" link, null if none.
     */
    private static String fetch(String pageUrl, List<ContentValues> entries) throws Exception
    {
        // Both timeouts are 15000 ms, and any status other than 200 throws before parsing begins.
        HttpURLConnection connection = HttpDownloader.openConnection(pageUrl, null, null, 15000, 15000);
        String next = null;
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName returns local names, so a prefixed tag such as
            // x:thumbnail arrives as "thumbnail".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            ContentValues entry = null;
            int entryDepth = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                String name = parser.getName();
                // The end tag is handled before the start-tag filter below. An end tag reports its
                // start tag's depth, so only the entry's own end closes it, and entries without a
                // video id are dropped there.
                if (event == XmlPullParser.END_TAG && entry != null && parser.getDepth() == entryDepth)
                {
                    if (entry.getAsString("video_id") != null)
                    {
                        entries.add(entry);
                    }
                    entry = null;
                }
                if (event != XmlPullParser.START_TAG)
                {
                    continue;
                }
                if (entry == null)
                {
                    if (name.equals("entry"))
                    {
                        entry = new ContentValues();
                        entryDepth = parser.getDepth();
                    } else
                    if (name.equals("link") && parser.getDepth() == 2 && "next".equals(parser.getAttributeValue(null, "rel")))
                    {
                        next = parser.getAttributeValue(null, "href");
                    }
                } else
                if (name.equals("thumbnail"))
                {
                    // The first thumbnail found at any depth inside the entry wins.
                    if (entry.getAsString("thumb") == null)
                    {
                        entry.put("thumb", parser.getAttributeValue(null, "url"));
                    }
                } else
                if (name.equals("description"))
                {
                    entry.put("description", parser.nextText());
                } else
                if (parser.getDepth() == entryDepth + 1)
                {
                    if (name.equals("title"))
                    {
                        entry.put("title", parser.nextText());
                    } else
                    if (name.equals("published"))
                    {
                        entry.put("pubdate", parser.nextText());
                    } else
                    if (name.equals("videoId"))
                    {
                        entry.put("video_id", parser.nextText());
                    }
                }
            }
            in.close();
        }
        finally
        {
            connection.disconnect();
        }
        return next;
    }
}
