/*
 * Drives the RSS screens end to end under Robolectric. Each test fills the feeds map, a local HTTP
 * handler serves those bodies by request path, and RssService is run by hand for the intents the
 * screens only record. openList goes from the home list to the Rss63039 page and runs its first
 * fetch. row then lays out the RecyclerView so item views exist to read and click. Later tests use
 * the detail pager, a second feed screen, and the content provider directly: they insert channels
 * with channel and read stored items after fetch. idle alternates main-looper drains with short
 * sleeps so that work posted back from other threads lands before the assertions run.
 */
package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The RSS reader against feeds served on 127.0.0.1: the page's feed host is reached through the
 * JVM's http proxy settings, pointed at the test's server.
 */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {

    /**
     * Feed bodies keyed by URL path only. A test must put its bodies here before the fetch runs,
     * since the handler looks each one up per request. A path with no entry gets a 404, which is
     * how the failed-feed test makes the first fetch fail.
     */
    private final Map<String, String> feeds = new HashMap<String, String>();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    /**
     * Set by openList and kept so later steps can pause, resume or reach the list page after it
     * was opened.
     */
    private ActivityController<Rss63039> listPage;

    @Before
    public void startServer() throws IOException {
        server = new LocalServer(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the path is compared, so the host in a feed address doesn't matter. A
                // missing entry is answered with 404 and no body; a found one with 200 and its
                // UTF-8 bytes.
                String body = feeds.get(exchange.getRequestURI().getPath());
                LocalServer.send(exchange, body == null ? 404 : 200, body == null ? null : body.getBytes("UTF-8"));
            }
        }, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String rssDate(long millis) {
        // This is the RSS pubDate style. Fixing the US locale keeps day and month names in English
        // whatever the JVM default is, and GMT keeps the zone suffix predictable.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static String rss(String... titles) {
        // The content and media namespaces are declared up front so tests can splice namespaced
        // elements into items without breaking the XML.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>");
        long hours = 0;
        for (String title : titles) {
            // Item n is dated 2n hours before now. For example, the second item is 4 hours old,
            // which the pager test expects to read as 4 hours ago; the description is an
            // HTML-escaped paragraph reading the title plus " text".
            hours += 2;
            sb.append("<item><title>").append(title).append("</title><link>http://news.test/").append(title)
                    .append("</link><description>&lt;p&gt;").append(title).append(" text&lt;/p&gt;</description><pubDate>")
                    .append(rssDate(System.currentTimeMillis() - hours * 3600000L)).append("</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    private static void idle() {
        // Twenty rounds of draining then sleeping 10 ms give background work about 200 ms to post
        // back. The final drain runs whatever arrived during the last sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service as the system would for an intent that was only recorded. */
    private void runService(Intent intent) {
        // The check makes a wrongly targeted intent fail here rather than later. onHandleIntent is
        // then called on the test thread, and idle delivers what the service posted back to the
        // screen.
        assertEquals(RssService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private String feedPath() {
        // Only the path is kept, because the handler matches feeds by path.
        return android.net.Uri.parse(app.getString(R.string.Rss63039_rss_feed_url)).getPath();
    }

    /** Opens the RSS page from the home screen and runs the service it starts. */
    private Rss63039 openList() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        // The click position is the index of Rss63039 in the class-name array. Going through the
        // home list tests the intent the home screen really builds.
        list.performItemClick(null, java.util.Arrays.asList(classes).indexOf("Rss63039"), 0);
        Intent page = shadowOf(home).getNextStartedActivity();
        listPage = Robolectric.buildActivity(Rss63039.class, page).setup();
        Rss63039 activity = listPage.get();
        // The page starts its fetch on creation. The spinner must be on before the service runs
        // and off after it, which shows that the service's result reaches the page.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(app.getString(R.string.Rss63039_rss_feed_url), service.getStringExtra("URL"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        assertTrue(swipe.isRefreshing());
        runService(service);
        assertFalse(swipe.isRefreshing());
        return activity;
    }

    private static View row(Rss63039 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition only finds rows that have been laid out, so a 480 by
        // 1600 measure and layout is forced first. A position that doesn't fit would still give a
        // null holder.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheFeedAndSharesAnItem() {
        feeds.put(feedPath(), rss("One", "Two", "Three"));
        Rss63039 activity = openList();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("One", text(row(activity, 0), R.id.title));
        // The description row shows the HTML paragraph reduced to its text.
        assertEquals("Two text", text(row(activity, 1), R.id.description));
        assertEquals("Three", text(row(activity, 2), R.id.title));

        // The list's share button wraps its send intent in a chooser, so the text is read from the
        // chooser's EXTRA_INTENT. The text joins title and link with a colon and a space.
        row(activity, 1).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Two: http://news.test/Two", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pagerShowsTheTappedItemSharesItAndGoesUp() {
        // Namespaced elements: a full text, and media with a child element.
        feeds.put(feedPath(), rss("One", "Two", "Three")
                .replace("<description>&lt;p&gt;Two", "<content:encoded>&lt;p&gt;Two in full&lt;/p&gt;</content:encoded><description>&lt;p&gt;Two")
                .replace("</item>", "<media:content url=\"http://news.test/photo.jpg\"><media:credit>Desk</media:credit></media:content></item>"));
        // Tapping the second row must open the detail pager at position 1, not at the first item.
        Rss63039 list = openList();
        row(list, 1).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());

        RSSClassicContentActivity activity = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup().get();
        idle();
        WebViewPager pager = (WebViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals("Two", text(page, R.id.rss_title));
        assertEquals("4 hours ago", text(page, R.id.rss_date));
        // The WebView gets the content:encoded text rather than the shorter description, loaded as
        // raw HTML.
        assertEquals("<p>Two in full</p>", shadowOf((WebView) page.findViewById(R.id.rss_webview)).getLastLoadDataWithBaseURL().data);

        pager.setCurrentItem(2);
        idle();
        page = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        assertEquals("Three", text(page, R.id.rss_title));
        // Share acts on the page now showing, so moving to position 2 first changes which item is
        // sent. Here the menu item starts the send intent itself rather than a chooser.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Three: http://news.test/Three",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With the UP_INTENT extra from the list page still present, up starts the list page.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Rss63039.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailCopesWithAnItemMissingItsLinkOrTitleAndGoesUpWithNoUpIntent() {
        // The first item loses its link and the second loses its title, so the detail screen must
        // cope with each gap.
        feeds.put(feedPath(), rss("One", "Two").replace("<link>http://news.test/One</link>", "").replace("<title>Two</title>", ""));
        Rss63039 list = openList();
        row(list, 0).performClick();
        // Turns on in-app link opening and removes the up intent, the two settings this test
        // covers.
        Intent detail = shadowOf(list).getNextStartedActivity().putExtra("OPEN_LINK_IN_APP", true);
        detail.removeExtra("UP_INTENT");
        ActivityController<RSSClassicContentActivity> controller = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup();
        idle();
        // Turning the device builds the menu again over the loaded item, which has no link.
        RSSClassicContentActivity activity = controller.recreate().get();
        idle();
        ((WebViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no title, the share text is the link alone, with no colon prefix.
        assertEquals("http://news.test/Two", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Without an up intent, up finishes the activity instead of starting another one.
        assertTrue(activity.isFinishing());
    }

    /** A second feed screen, with its own address. */
    public static class OtherFeed extends Rss63039 {
        /**
         * Only the address differs, so this screen behaves like the main feed page but fetches
         * from another path.
         */
        @Override
        protected String getFeedUrl() {
            return "http://news.test/other.xml";
        }
    }

    @Test
    public void aFeedScreenBackFromAnotherKeepsItsOwnFeed() {
        feeds.put(feedPath(), rss("One"));
        openList();
        // Pausing before the second screen starts, and resuming after it pauses, runs both
        // screens' lifecycle handlers in the order a real switch would. Refresh on the first
        // screen must then still ask for its own feed address.
        listPage.pause();
        ActivityController<OtherFeed> second = Robolectric.buildActivity(OtherFeed.class).setup();
        assertEquals("http://news.test/other.xml", shadowOf(app).getNextStartedService().getStringExtra("URL"));
        second.pause();
        listPage.resume();
        shadowOf(listPage.get()).clickMenuItem(R.id.refresh);
        assertEquals(app.getString(R.string.Rss63039_rss_feed_url), shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void aFailedFeedEndsTheSpinnerAndRefreshFetchesAgain() {
        // No feed has been put yet, so the server answers 404 and the list stays empty. openList
        // still requires the spinner to have stopped.
        Rss63039 activity = openList();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(0, recycler.getAdapter().getItemCount());

        feeds.put(feedPath(), rss("One"));
        // Refresh records a new service intent, which now runs against the feed just added.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runService(shadowOf(app).getNextStartedService());
        assertEquals(1, recycler.getAdapter().getItemCount());
    }

    private long channel(String url) {
        ContentValues values = new ContentValues();
        values.put("title", url);
        values.put("link", url);
        // Returns the row id parsed from the inserted URI. The known-channel test shows that
        // inserting the same link again gives back the same id, not a new row.
        return ContentUris.parseId(app.getContentResolver().insert(FeedProvider.ChannelsTable.CONTENT_URI, values));
    }

    private Cursor fetch(String url, long channelId) {
        // Runs the service with no screen involved and asks it to drop stored items the feed no
        // longer lists. The returned cursor holds only that channel's items, and the caller closes
        // it.
        runService(new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", channelId)
                .putExtra("REMOVE_ITEMS_NOT_IN_FEED", true));
        return app.getContentResolver().query(FeedProvider.ItemsTable.CONTENT_URI, null, "channel_id = ?",
                new String[] {Long.toString(channelId)}, null);
    }

    @Test
    public void rssAndAtomDatesAreRead() {
        // The Atom time is written one hour later with a +01:00 offset, naming the same instant as
        // the RSS time in GMT. Both must therefore parse to the one expected value.
        feeds.put("/rss.xml", "<rss><channel><item><title>R</title><link>http://news.test/r</link>"
                + "<pubDate>Tue, 15 Dec 2026 10:30:00 GMT</pubDate></item></channel></rss>");
        feeds.put("/atom.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>A</title>"
                + "<link rel=\"alternate\" href=\"http://news.test/a\"/><published>2026-12-15T11:30:00+01:00</published>"
                + "<summary>S</summary></entry></feed>");
        long expected = 1797330600000L;
        Cursor rss = fetch("http://news.test/rss.xml", channel("http://news.test/rss.xml"));
        rss.moveToFirst();
        // Stored dates are read back through DateParser, so the test only requires that the stored
        // text parses to the same instant, not any particular format.
        assertEquals(expected, DateParser.parse(rss.getString(rss.getColumnIndexOrThrow("pubdate"))).getTime());
        Cursor atom = fetch("http://news.test/atom.xml", channel("http://news.test/atom.xml"));
        atom.moveToFirst();
        // The Atom link comes from the href of the alternate link element, and the summary from
        // the summary element.
        assertEquals("http://news.test/a", atom.getString(atom.getColumnIndexOrThrow("link")));
        assertEquals("S", atom.getString(atom.getColumnIndexOrThrow("summary")));
        assertEquals(expected, DateParser.parse(atom.getString(atom.getColumnIndexOrThrow("pubdate"))).getTime());
    }

    @Test
    public void aKnownChannelKeepsItsRowAndItemsLeavingTheFeedAreDropped() {
        long channelId = channel("http://news.test/feed.xml");
        // Inserting a channel with a known link must return the existing row's id.
        assertEquals(channelId, channel("http://news.test/feed.xml"));

        feeds.put("/feed.xml", rss("One", "Two", "Three"));
        fetch("http://news.test/feed.xml", channelId).close();
        // The second fetch drops Two, adds Four and reorders the rest. The cursor, queried with no
        // sort order, must list exactly Four One Three.
        feeds.put("/feed.xml", rss("Four", "One", "Three"));
        Cursor items = fetch("http://news.test/feed.xml", channelId);
        String titles = "";
        while (items.moveToNext()) {
            titles += items.getString(items.getColumnIndexOrThrow("title")) + " ";
        }
        assertEquals("Four One Three ", titles);
        // A completed fetch records an entry under the channel id in this preferences file.
        assertNotNull(app.getSharedPreferences("com.mivorio.dev38828.app424010.RssRefreshDates", Context.MODE_PRIVATE)
                .getString(Long.toString(channelId), null));
    }
}
