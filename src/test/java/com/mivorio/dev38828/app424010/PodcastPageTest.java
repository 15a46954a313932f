/*
 * Drives the podcast page activity end to end under Robolectric. setUp serves a generated RSS feed
 * and dummy audio bodies from a local HTTP server, registers fake media for every episode address,
 * and hands the real AudioService and AudioCacheService instances to the page through bindService
 * before building the activity. Each test then acts through clicks, menus or context items and
 * calls run() to deliver whatever services the page started. It checks the list rows, the two
 * services' state, and the broadcasts captured into states, tracks and errors. All of these are
 * per instance, so every test starts from an empty capture and a three-episode feed.
 */
package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastPageTest {
    /**
     * P prefixes the app's actions and X its intent extra keys, so every action and extra name in
     * the tests is spelled relative to the package.
     */
    private static final String P = "com.mivorio.dev38828.app424010.";
    private static final String X = P + "extra.";
    private Application app;
    private LocalServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private Podcast11993 page;
    private String[] urls;
    /**
     * The server handler reads this field on every /feed.xml request, so assigning a new string
     * changes what the next refresh gets without restarting the server.
     */
    private String feed = feed(3);
    /**
     * These three lists fill in arrival order, and tests compare their toString forms, such as
     * "[Preparing, Playing]" or "[0, 1, 0]".
     */
    private final List<String> states = new ArrayList<String>();
    private final List<Integer> tracks = new ArrayList<Integer>();
    private final List<String> errors = new ArrayList<String>();

    /**
     * The receiver sorts broadcasts by action suffix; the filter admits only STATE_CHANGED,
     * TRACK_CHANGED and ERROR, so the last branch receives only errors.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(X + "STATE"));
            } else if (intent.getAction().endsWith("TRACK_CHANGED")) {
                // -1 stands for a track broadcast that carries no TRACK_INDEX extra.
                tracks.add(intent.getIntExtra(X + "TRACK_INDEX", -1));
            } else {
                errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // External storage is marked mounted before any service or activity is created, so code
        // that checks the storage state sees it available from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The episodes' http:// addresses reach this server through the JVM's proxy setting.
        server = new LocalServer(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean isFeed = exchange.getRequestURI().getPath().equals("/feed.xml");
                // Every path other than /feed.xml gets 4096 zero bytes labelled audio/mpeg, which
                // is enough body for a download to finish.
                byte[] body = isFeed ? feed.getBytes("UTF-8") : new byte[4096];
                exchange.getResponseHeaders().set("Content-Type", isFeed ? "application/rss+xml" : "audio/mpeg");
                LocalServer.send(exchange, 200, body);
            }
        }, true);
        // The list shows the newest episode first, so urls[i] matches row i. For example, i = 0
        // gives episode-3, i = 1 gives episode-2 and i = 2 gives episode-1, while urls[3] is
        // episode-4, which only feed(4) and the other-playlist test use.
        urls = new String[4];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = "http://podcast.example.com/episodes/episode-" + (i < 3 ? 3 - i : 4) + ".mp3";
        }
        for (String url : urls) {
            // Each address gets a 60000 ms duration and a 100 ms preparation delay, so run()'s 200
            // ms clock step finishes preparing, and idling 61000 ms reaches the end of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent whose category the filter lacks fails to match, so DEFAULT is listed in case
        // the app's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The services are created rather than started, so the test keeps the very instances the
        // page binds to and run() delivers to.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The bindings must be registered before the activity is built, otherwise the page's
        // bindService in setup would not reach these instances.
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), new LocalBinder<AudioService>(audio));
        bind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), new LocalBinder<AudioCacheService>(cache));
        // setup() takes the activity through create, start and resume, and the following run()
        // delivers the services it started, so every test begins with the first episode playing.
        page = Robolectric.buildActivity(Podcast11993.class).setup().get();
        run();
    }

    /** The podcast's feed with its first count episodes, newest first. */
    private static String feed(int count) {
        String[] titles = {"Welcome", "Behind the scenes", "Looking ahead", "New season"};
        String[] durations = {"900", "45:30", "1:02:03", "30:00"};
        String[] days = {"Tue", "Wed", "Thu", "Fri"};
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Podcast</title>");
        for (int i = count; i >= 1; i--) {
            sb.append("<item><title>Episode ").append(i).append(": ").append(titles[i - 1])
                    .append("</title><description>About episode ").append(i).append("</description><pubDate>")
                    .append(days[i - 1]).append(", 0").append(i).append(" Dec 2026 10:00:00 GMT</pubDate><enclosure url=\"http://podcast.example.com/episodes/episode-")
                    .append(i).append(".mp3\" type=\"audio/mpeg\"/><media:content url=\"http://podcast.example.com/cover.jpg\" medium=\"image\"/><itunes:duration>").append(durations[i - 1])
                    .append("</itunes:duration></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    @After
    public void tearDown() {
        server.stop();
        // This resets the cache entry that the services use, so download states from one test do
        // not carry into the next.
        AudioCacheService.putCache("audio_cache.dat", null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void bind(Intent intent, LocalBinder<?> binder) {
        // From here on, a bindService for this intent's component connects to the given binder
        // instead of a real service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private static void idle() {
        // This runs the main-looper tasks that are due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers every started service intent as the system would, then lets the player prepare. */
    private void run() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The flags are always 0 and the startId is always 1, because the services under
                // test are not expected to depend on either.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // asSubclass throws if the started component is not an IntentService, so an
                // unexpected service fails the test instead of being skipped.
                IntentService service = (IntentService) Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            idle();
        }
        // The 200 ms step covers the 100 ms preparation delay set in setUp, so a track that was
        // started ends up prepared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * A RecyclerView only has child views after a layout pass. Measuring and laying it out at 480
     * by 2000 gives it room for every row the tests expect, up to four, so getChildCount counts
     * episodes.
     */
    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) page.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    /**
     * The index is a child position, which matches the list position only because the list is
     * never scrolled.
     */
    private String row(int index, int id) {
        return ((TextView) list().getChildAt(index).findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        page.findViewById(id).performClick();
        run();
    }

    /**
     * The item id carries the row index and the group id selects the command, in the way the
     * page's onContextItemSelected reads them. Services the command starts are delivered before
     * the result is returned.
     */
    private boolean context(int group, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        boolean handled = page.onContextItemSelected(item);
        run();
        return handled;
    }

    /** The context menu the page builds for a row, as titles. */
    private List<String> contextMenu(int index) {
        final RoboMenu menu = new RoboMenu(page);
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ContextMenu.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                return method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args);
            }
        });
        page.populateContextMenu(contextMenu, index);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * The options menu is built fresh each time. The result is the class name of an explicit
     * activity start, the EXTRA_TEXT of an implicit one such as a share, or null when nothing was
     * started.
     */
    private String option(int id) {
        Menu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        page.onOptionsItemSelected(menu.findItem(id));
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent() != null ? started.getComponent().getClassName() : started.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheEpisodesAndPlaysTheFirst() {
        assertEquals(3, list().getChildCount());
        assertEquals("Episode 3: Looking ahead", row(0, R.id.title_text));
        assertEquals("Episode 1: Welcome", row(2, R.id.title_text));
        // Preparing comes before Playing because of the 100 ms preparation delay that run() lets
        // pass.
        assertEquals("[Preparing, Playing]", states.toString());
        assertTrue(audio.isStreaming());
        assertEquals(urls[0], audio.getCurrentItem().url);
        assertEquals("Playing", row(0, R.id.status_text));
        // The share text is the current episode's title followed by its address.
        assertEquals("Listening to Episode 3: Looking ahead " + urls[0], option(R.id.share));
    }

    @Test
    public void buttonsPauseResumeStopAndMoveThroughTheList() throws Exception {
        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals(urls[1], audio.getCurrentItem().url);
        // Row 0 reads Stopped once playback has moved to row 1.
        assertEquals("Stopped", row(0, R.id.status_text));
        click(R.id.prev);
        assertEquals(urls[0], audio.getCurrentItem().url);
        // The first 0 comes from the initial start; next adds 1 and prev brings the index back to
        // 0.
        assertEquals("[0, 1, 0]", tracks.toString());
        // The episode left behind is stopped, so it can be streamed again; a paused one too.
        assertEquals("Stopped", row(1, R.id.status_text));
        assertTrue(contextMenu(1).contains("Stream"));
        // Pausing and then moving on records the paused episode as STOPPED in the cache too.
        click(R.id.pause);
        click(R.id.next);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(urls[0]));
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // After a stop the player reports position -1.
        assertEquals(-1, audio.getPosition());
    }

    @Test
    public void contextMenuDownloadsCancelsStreamsDeletesAndShares() throws Exception {
        // An episode that is not cached offers download and stream choices.
        assertEquals("[Download and play, Download, Stream, Share]", contextMenu(1).toString());
        // The download runs to completion inside context(), served from the 4096-byte dummy body,
        // so the row reads Downloaded right away.
        assertTrue(context(12, 1));
        assertEquals("Downloaded", row(1, R.id.status_text));
        assertEquals("[Play, Delete download, Share]", contextMenu(1).toString());

        // Played from the cache, not streamed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(urls[1])), new ShadowMediaPlayer.MediaInfo(60000, 100));
        assertTrue(context(15, 1));
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());

        assertTrue(context(19, 1));
        // The deletion finishes off the test thread, so the loop polls for at most 500 × 10 ms = 5
        // s until a toast appears.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isCached(urls[1]));

        // A running download is offered a cancel, which goes to the downloader.
        cache.download(urls[2], false);
        cache.setStatus(urls[2], CacheItem.CacheState.DOWNLOADING);
        assertTrue(contextMenu(2).contains("Cancel download"));
        RoboMenuItem cancel = new RoboMenuItem(2);
        cancel.setGroupId(13);
        // onContextItemSelected is called directly, without run(), so the started intents stay
        // queued: first the request carrying the address, then the downloader's CANCEL.
        assertTrue(page.onContextItemSelected(cancel));
        assertEquals(urls[2], shadowOf(app).getNextStartedService().getStringExtra(X + "FROM_URI"));
        assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());

        assertTrue(context(14, 2));
        assertTrue(audio.isStreaming());
        assertEquals(urls[2], audio.getCurrentItem().url);

        assertTrue(context(4, 2));
        // A share from the context menu puts the episode's address at the end of EXTRA_TEXT.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(urls[2]));
    }

    @Test
    public void tapOpensTheEpisodeWithItsDateAndLengthAndMenuOpensSettings() throws Exception {
        list().getChildAt(1).performClick();
        Intent episode = shadowOf(app).getNextStartedActivity();
        assertEquals(Podcast11993_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode screen receives the tapped row's position as TRACK_INDEX.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        Podcast11993_Episode screen = Robolectric.buildActivity(Podcast11993_Episode.class, episode).setup().get();
        assertEquals("Episode 2: Behind the scenes", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        assertFalse(((TextView) screen.findViewById(R.id.date_text)).getText().toString().isEmpty());
        assertEquals("45:30", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // Item 0 is episode 3 at "1:02:03", which gives 1×3600 + 2×60 + 3 = 3723 s; item 2 is
        // episode 1, whose "900" is already a number of seconds.
        assertEquals(3723, audio.getPlaylist().getItem(0).duration);
        assertEquals(900, audio.getPlaylist().getItem(2).duration);
        assertEquals(PodcastPreferences.class.getName(), option(R.id.preferences));
    }

    @Test
    public void refreshReadsTheFeedAgainAndABrokenFeedKeepsTheList() throws Exception {
        // The refresh item is taken from the toolbar's own menu, because its action view expands
        // while a refresh is pending and collapses once the result arrives.
        MenuItem refresh = ((android.support.v7.widget.Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        feed = feed(4);
        page.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getChildCount());
        assertEquals("Episode 4: New season", row(0, R.id.title_text));

        // The truncated XML cannot be parsed; the expected status is ERROR_EXPANDING and the four
        // rows already shown stay in place.
        feed = "<rss><channel><item><title>Cut";
        page.onOptionsItemSelected(refresh);
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast11993_PlaylistManager.readStatus(app));
        assertEquals(4, list().getChildCount());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() throws Exception {
        Playlist playlist = audio.getPlaylist();
        // Each tap on the repeat indicator moves on to the next mode.
        click(R.id.indicator_repeat);
        // Idling 61000 ms passes the 60000 ms end of the playing track, so the end-of-track
        // handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        run();
        assertEquals(0, audio.currentIndex);
        assertTrue(audio.isPlaying() || audio.state == AudioService.PlaybackState.Preparing);

        click(R.id.indicator_repeat);
        // The current index is set to 2 and that row is played, so the end of the last track shows
        // what this mode does with it: it wraps back to 0.
        playlist.setCurrentIndex(2);
        context(15, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        run();
        assertEquals(0, audio.currentIndex);

        click(R.id.indicator_repeat);
        context(15, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        run();
        // With the third mode, the end of the last track leaves the player stopped.
        assertTrue(audio.isStopped());
    }

    @Test
    public void focusLossPausesAndAPlayerErrorIsShown() throws Exception {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The shadow keeps the last focus request, so its listener is called directly with a
        // permanent loss.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(audio.isPaused());

        // Preparing urls[1] now throws, and the resulting error broadcast names the episode and is
        // shown in the track title view.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[1]), new IOException("unreachable"));
        context(15, 1);
        assertTrue(audio.isStopped());
        assertEquals("[Unable to play Episode 2: Behind the scenes]", errors.toString());
        assertEquals(errors.get(0), ((TextView) page.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirst() throws Exception {
        Playlist saved = audio.getPlaylist();
        // Clearing the player's playlist makes the PLAY intent arrive for a playlist the player
        // does not hold, so the page has to load it first.
        audio.setPlaylist(null);
        Podcast11993.buildPlayPendingIntent(app, saved, 2, "Episode 1", IdGenerator.next()).send();
        run();
        assertEquals(saved.id, audio.getPlaylist().id);
        assertEquals(urls[2], audio.getCurrentItem().url);

        // With no saved playlist the page expands it, and the waiting PLAY takes the expanded one.
        audio.setPlaylist(null);
        // Deleting the saved playlist file forces the page to expand the playlist again before the
        // waiting PLAY can use it.
        app.deleteFile("Podcast11993_playlist.json");
        Podcast11993.buildPlayPendingIntent(app, saved, 1, "Episode 2", IdGenerator.next()).send();
        run();
        assertEquals(urls[1], audio.getCurrentItem().url);
    }

    @Test
    public void aNewPageWhoseListComesBeforeThePlayerLeavesOtherPlaybackAlone() throws Exception {
        // This one-item playlist under another path plays urls[3], and the new page must leave it
        // alone.
        Playlist.Builder other = new Playlist.Builder(app);
        other.path = "other/podcast";
        AudioItem.Builder item = new AudioItem.Builder();
        item.url = urls[3];
        other.items = new ArrayList<AudioItem>();
        other.items.add(item.build());
        audio.setPlaylist(other.build());
        audio.play(0, 0);
        run();
        // The player connects only once the new page has its list.
        shadowOf(app).declareActionUnbindable(P + "audio.action.START");
        Robolectric.buildActivity(Podcast11993.class).setup();
        run();
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // The second-to-last bound connection is the new page's player connection, and it is
        // connected by hand only after the page has loaded its list.
        connections.get(connections.size() - 2).onServiceConnected(new ComponentName(app, AudioService.class), new LocalBinder<AudioService>(audio));
        run();
        assertTrue(audio.isPlaying());
        assertEquals(urls[3], audio.getCurrentItem().url);
    }
}
