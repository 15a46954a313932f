/*
 * Drives the feed page end to end under Robolectric: a local HTTP server serves a two-entry Atom
 * feed whose next link points at a one-entry second page, the home list opens the page, and each
 * test runs the started service by hand and idles the main looper so results reach the recycler.
 * The helpers share the page field that openPage sets, so openPage must run before runService,
 * waitForItems or holder. The single channel row, read and written through the content resolver,
 * is used to check or force last_update and next_link.
 */
package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private LocalServer server;
    /**
     * The handler and entry read this field when a request is handled, after setUp has filled it,
     * not when the handler is built.
     */
    private String base;
    /**
     * Set on the test thread and read inside the handler, hence volatile; when true the first page
     * answers 500 with no body.
     */
    private volatile boolean failing;
    /**
     * Null until openPage runs, so every helper that looks up views needs openPage first.
     */
    private Youtube139804 page;

    @Before
    public void setUp() throws IOException {
        // The page's feed address is fetched through this machine's server.
        server = new LocalServer(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = null;
                // Only the first-page path checks failing; the second page is served either way,
                // and any other path, including the thumbnail URLs, falls through to a 500.
                if (path.equals("/feeds/videos.xml") && !failing) {
                    // The next link is absolute and built from base, so following it reaches this
                    // same server; v1's description starts with spaces and a newline, which the
                    // first test expects to be trimmed.
                    body = feed("<link rel=\"next\" href=\"" + base + "/page2.xml\"/>",
                            entry("v1", "First", "  \nAbout first", "2024-03-02T10:00:00+00:00")
                            + entry("v2", "Second", "Second", "2024-03-01T10:00:00+00:00"));
                } else if (path.equals("/page2.xml")) {
                    // An empty links string leaves only the self link, so the second page carries
                    // no next link.
                    body = feed("", entry("v3", "Third", "Older", "2024-02-01T10:00:00+00:00"));
                }
                // A null body maps to status 500 with no bytes; bytes are UTF-8 to match the XML
                // declaration.
                LocalServer.send(exchange, body == null ? 500 : 200, body == null ? null : body.getBytes("UTF-8"));
            }
        }, true);
        base = server.base;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Declares the yt and media namespaces that the entry tags use; links goes right after the
     * fixed self link.
     */
    private static String feed(String links, String entries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<link rel=\"self\" href=\"http://x/\"/>" + links + "<title>Channel</title>" + entries + "</feed>";
    }

    /**
     * Not static because the thumbnail URL needs base, so for v1 it is base + "/v1.jpg"; the id is
     * written both as yt:video:<id> and in yt:videoId, and the title is repeated in media:title.
     */
    private String entry(String id, String title, String description, String published) {
        return "<entry><id>yt:video:" + id + "</id><yt:videoId>" + id + "</yt:videoId><title>" + title + "</title>"
                + "<published>" + published + "</published><media:group><media:title>" + title + "</media:title>"
                + "<media:thumbnail url=\"" + base + "/" + id + ".jpg\"/><media:description>" + description
                + "</media:description></media:group></entry>";
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the page from the home screen and runs the service it starts. */
    private void openPage() {
        // setup runs create, start and resume, so the home list is filled before it is clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        // The row is found by the class name's index in the same string array, so it follows the
        // array order; indexOf gives -1 if the name is missing.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Youtube139804");
        list.performItemClick(null, position, position);
        // Robolectric records the start instead of launching it; the page is then built from that
        // intent so it gets the same extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Youtube139804.class.getName(), intent.getComponent().getClassName());
        page = Robolectric.buildActivity(Youtube139804.class, intent).setup().get();
    }

    /** Runs the service the page asked for, as the system would; returns its intent. */
    private Intent runService() {
        // Started services are queued, not run; taking the next one both proves a start happened
        // and removes it, so later calls see only new starts.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull(intent);
        assertEquals(YouTubeService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so the fetch from the local server
        // finishes before this returns.
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
        // Runs main-thread work queued while the service ran, before the caller checks the page.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /**
     * Polls up to 500 times 10 ms apart, about five seconds, idling the main looper each round; it
     * returns at once if the count already matches, then forces a 480 by 4000 layout so rows are
     * bound and holder can find them.
     */
    private RecyclerView.Adapter waitForItems(int count) throws InterruptedException {
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        for (int i = 0; i < 500 && recycler.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, recycler.getAdapter().getItemCount());
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.getAdapter();
    }

    /**
     * Gives null for a position that has not been laid out, so callers run waitForItems first.
     */
    private ItemViewHolder holder(int position) {
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        return (ItemViewHolder) recycler.findViewHolderForAdapterPosition(position);
    }

    private String lastUpdate() {
        // Expects exactly one channel row; the tests also write last_update in the "yyyy-MM-dd
        // HH:mm:ss" form.
        Cursor cursor = app().getContentResolver().query(YouTubeFeedContract.ChannelsContract.CONTENT_URI, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getCount());
        String value = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
        cursor.close();
        return value;
    }

    @Test
    public void pageOpensFetchesAndListsTheFeed() throws InterruptedException {
        openPage();
        Intent service = runService();
        assertEquals(page.getString(R.string.Youtube139804_youtube_feed_url), service.getStringExtra("URL"));
        assertFalse(service.getBooleanExtra("NEXT_PAGE", true));
        assertFalse(lastUpdate().isEmpty());
        waitForItems(2);
        assertEquals("First", holder(0).title.getText().toString());
        assertEquals("About first", holder(0).description.getText().toString());
        // The "+00:00" publish time must show as the same instant as the "Z" form, as an
        // abbreviated date.
        assertEquals(DateUtils.formatDateTime(page, DateParser.parse("2024-03-02T10:00:00Z").getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE), holder(0).date.getText().toString());
        // A description equal to the title is dropped.
        assertEquals(View.GONE, holder(1).description.getVisibility());
    }

    @Test
    public void freshFeedIsNotFetchedAgainUntilFiveMinutesPass() throws InterruptedException {
        openPage();
        runService();
        Robolectric.buildActivity(Youtube139804.class).setup();
        // runService already took the first start off the queue, so null here means the second
        // open started nothing while last_update was fresh.
        assertNull(shadowOf(app()).getNextStartedService());
        ContentValues values = new ContentValues();
        // Backdating last_update far past five minutes makes the stored feed stale, so the next
        // open is expected to fetch.
        values.put("last_update", "2000-01-01 00:00:00");
        app().getContentResolver().update(YouTubeFeedContract.ChannelsContract.CONTENT_URI, values, null, null);
        Robolectric.buildActivity(Youtube139804.class).setup();
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void refreshAndBottomPullLoadNextPageThenFirstPageDropsIt() throws InterruptedException {
        openPage();
        runService();
        waitForItems(2);
        // Pulling up at the end loads the page the feed's next link names, keeping the first.
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) page.findViewById(R.id.bottom_swipe_container);
        long now = SystemClock.uptimeMillis();
        // A down at y 400 then a move to y 100 within 50 ms is a 300-pixel upward drag, which must
        // start the bottom refresh.
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertTrue(bottom.refreshing);
        assertTrue(runService().getBooleanExtra("NEXT_PAGE", false));
        waitForItems(3);
        assertEquals("Third", holder(2).title.getText().toString());
        // The spinner is expected to clear only after main-looper time passes, so 400 ms is
        // advanced.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertFalse(bottom.refreshing);
        // The refresh item fetches the first page at once; entries not in it go.
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        assertFalse(runService().getBooleanExtra("NEXT_PAGE", true));
        // The count must fall from 3 to 2, showing the second page's entry was removed.
        waitForItems(2);
        // With no next link left, a bottom pull changes nothing.
        ContentValues values = new ContentValues();
        // Clearing next_link removes the address a bottom pull would follow.
        values.putNull("next_link");
        app().getContentResolver().update(YouTubeFeedContract.ChannelsContract.CONTENT_URI, values, null, null);
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        // runService still asserts that a start was queued, so the pull is expected to start the
        // service even with no next link.
        runService();
        // Passes at once because the count is already 2, confirming that nothing was appended.
        waitForItems(2);
    }

    @Test
    public void tapOpensVideoAndLongPressSharesIt() throws InterruptedException {
        openPage();
        runService();
        waitForItems(2);
        // With no app handling vnd.youtube yet, the tap must fall back to the web watch URL.
        holder(0).itemView.performClick();
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=v1"), web.getData());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app.player";
        info.activityInfo.name = "app.player.Player";
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:v1"));
        // Makes the vnd.youtube intent resolvable, so the next tap must go to that app instead.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(app, info);
        holder(0).itemView.performClick();
        Intent video = shadowOf(page).getNextStartedActivity();
        assertEquals(Uri.parse("vnd.youtube:v1"), video.getData());
        assertEquals("v1", video.getStringExtra("VIDEO_ID"));
        // The share text is the title, a colon and the watch URL, as checked below.
        assertTrue(holder(1).itemView.performLongClick());
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The chooser carries the share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Second: http://www.youtube.com/watch?v=v2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedFeedStillEndsTheSpinner() throws InterruptedException {
        failing = true;
        openPage();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.swipe_container);
        // The spinner is switched on by hand so the test can see the failed fetch switch it off.
        swipe.setRefreshing(true);
        MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        runService();
        assertFalse(swipe.isRefreshing());
        assertFalse(refresh.isActionViewExpanded());
        // A failed fetch must still stamp last_update.
        assertFalse(lastUpdate().isEmpty());
        // Returns at once if the list is already empty, then asserts zero rows.
        waitForItems(0);
    }

    @Test
    public void dateParserReadsFeedDatesAndItsOwnTimestamps() {
        // A date must parse to the same instant whether it comes in RFC 3339 form with Z or in RFC
        // 1123 form with GMT.
        assertEquals(DateParser.parse("2024-03-02T10:00:00Z"), DateParser.parse("Sat, 02 Mar 2024 10:00:00 GMT"));
        // "10:00" with no zone equals "12:00+02:00", so DateParser's own timestamps are read as
        // UTC.
        assertEquals(DateParser.parse("2024-03-02T12:00:00+02:00"), DateParser.parse("2024-03-02 10:00:00"));
        String now = DateParser.now();
        // now() must round-trip through parse to within two seconds of the clock.
        assertTrue(Math.abs(DateParser.parse(now).getTime() - System.currentTimeMillis()) < 2000);
        assertNull(DateParser.parse("soon"));
    }
}
