/*
 * Drives the podcast episode screen, its two services and the settings screen under Robolectric.
 * setUp serves three episodes from a LocalServer without the proxy, gives each URL a 60 s media
 * length, and maps each service's bind intent to one shared instance that the tests inspect.
 * Robolectric only records startService calls, so runStarted hands each recorded intent to the
 * right service until none is left. A test taps a control, idles the looper, runs the started
 * services, and then reads the screen and the services. tearDown tears down the activity before
 * the services so no receiver stays on LocalBroadcastManager.
 */
package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {
    /**
     * Package prefix for the actions and extras the screen and services use.
     */
    private static final String P = "com.mivorio.dev38828.app424010.";
    /**
     * 3 MiB, 3 * 1024 * 1024 = 3,145,728 bytes: the length of every audio body the server sends.
     */
    private static final int SIZE = 3 * 1024 * 1024;

    private Application app;
    private LocalServer server;
    private String base;
    private AudioService player;
    private AudioCacheService cache;
    private Podcast11993_Episode screen;
    private ActivityController<Podcast11993_Episode> controller;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted so the cache can store downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Any path starting with /missing gets a 404 with no body; everything else gets
                // SIZE zero bytes as audio/mpeg, which is how the third episode comes to fail.
                if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, SIZE);
                    OutputStream out = exchange.getResponseBody();
                    out.write(new byte[SIZE]);
                }
                exchange.close();
            }
        }, false);
        base = server.base + "/";

        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "test/episodes";
        builder.activityClassName = P + "Podcast11993_Episode";
        builder.items = new ArrayList<AudioItem>();
        String[] names = {"ep1.mp3", "ep2.mp3", "missing.mp3"};
        for (int i = 0; i < names.length; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.url = base + names[i];
            item.title = "Episode " + (i + 1);
            item.description = "About episode " + (i + 1);
            AudioItem audioItem = item.build();
            audioItem.date = "Tue, 02 Jan 2024 10:00:00 +0000";
            audioItem.duration = 60;
            builder.items.add(audioItem);
            // Each URL gets a 60,000 ms length and no preparation delay, so the player can prepare
            // it; a URL without this entry could not be played.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Podcast11993_PlaylistManager.setCurrentPlaylist(builder.build());

        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bindService with this action and class returns a LocalBinder around the instance built
        // above, so the screen binds to the very objects the tests check.
        bind(AudioService.class, "audio.action.START", player);
        bind(AudioService.class, "audio.action.PLAY", player);
        bind(AudioCacheService.class, "AudioCache.action.START", cache);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: take every receiver off it
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        player.onDestroy();
        cache.onDestroy();
        server.stop();
    }

    private void bind(Class<? extends Service> cls, String action, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, cls),
                new ComponentName(app, cls), new LocalBinder<Service>(service));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each started service its intent, as the system would, until none is left. */
    private List<Intent> runStarted() throws Exception {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every intent is passed with start id 1 and no flags.
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other class is taken to be an IntentService; onHandleIntent is protected, so
                // it is called by reflection on a new instance.
                IntentService service = (IntentService) Robolectric.buildService(
                        (Class<IntentService>) Class.forName(name)).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Idling after each intent lets its broadcasts and posts run; they may start more
            // services, which this loop picks up before it ends.
            idle();
        }
        return started;
    }

    private Podcast11993_Episode open(int index) throws Exception {
        // TRACK_INDEX picks the playlist entry, counted from 0.
        Intent intent = new Intent(app, Podcast11993_Episode.class).putExtra("TRACK_INDEX", index);
        controller = Robolectric.buildActivity(Podcast11993_Episode.class, intent).setup();
        screen = controller.get();
        idle();
        // Services the screen starts while it opens get their intents here, before the test looks
        // at the screen.
        runStarted();
        return screen;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    @Test
    public void settingsChooseThePlayModeAndShowItAsSummary() {
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored the mode is Stream, and the summary shows the chosen entry's label.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(settings));

        mode.setValue("DOWNLOAD");
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void episodeShowsItsDetailsAndCacheStatus() throws Exception {
        open(1);
        assertEquals("Episode 2", text(R.id.title_text));
        // Index 1 is the second of the three episodes.
        assertEquals("2 of 3", text(R.id.track_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("About episode 2", text(R.id.description_text));
        assertEquals("Not downloaded", text(R.id.status_text));
        // The 60 s duration is shown as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        // the controls take the colour of the toolbar theme
        assertEquals(0xFF00695C, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void playStreamsThenTheSeekBarFollowsAndPauseAndSeekReachThePlayer() throws Exception {
        open(0);
        click(R.id.play);
        assertEquals("Streaming", text(R.id.status_text));
        // The play tap starts AudioService with the PLAY action and the index of the episode on
        // screen.
        Intent play = runStarted().get(0);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());

        // Moving the clock on 5 s lets the screen's periodic update advance the seek bar past
        // 3,000 ms of progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(seekBar().getProgress() > 3000);
        assertEquals(TimeFormat.format(seekBar().getProgress()), text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        runStarted();
        assertTrue(player.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // fromUser is true, so this counts as the listener dragging the bar to 30,000 ms, and the
        // seek reaches the player.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
        idle();
        assertEquals(30000, player.getPosition());

        // Play resumes where the seek left it, and the status follows the player.
        click(R.id.play);
        runStarted();
        assertTrue(player.isPlaying());
        // Integer division allows for the ms the player runs on after resuming: anything from
        // 30,000 to 30,999 passes.
        assertTrue(player.getPosition() / 1000 == 30);
        assertEquals("Streaming", text(R.id.status_text));
        menu(R.id.stop);
        runStarted();
        // The screen shows STOPPED as an empty status line.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(base + "ep1.mp3"));
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void downloadFirstModeDownloadsWithProgressThenPlaysFromTheCache() throws Exception {
        // The mode is stored before the screen opens so the screen reads Download first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);
        final List<String> seen = new ArrayList<String>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // the screen's own receiver has run first
                seen.add(text(R.id.status_text) + "|" + screen.findViewById(R.id.download_progress).getVisibility());
            }
        }, progress);

        click(R.id.play);
        runStarted();
        String url = base + "ep1.mp3";
        // The first progress broadcast must show the Downloading text with the progress bar
        // visible.
        assertTrue(seen.get(0), seen.get(0).matches("Downloading .+ of .+\\|" + View.VISIBLE));
        assertTrue(cache.isCached(url));
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        // In download mode the first tap only downloads; nothing plays yet.
        assertFalse(player.isPlaying());

        // The cached file is a new data source, so it needs its own media length before the player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.play);
        runStarted();
        assertTrue(player.isPlaying());
        // The second tap plays from the cache, not the stream.
        assertFalse(player.isStreaming());
    }

    @Test
    public void menuOffersDeleteOnceTheSavedCacheHasLoaded() throws Exception {
        open(0);
        menu(R.id.download);
        // Run the download so the cache has an entry before the screen closes.
        runStarted();
        controller.pause().stop().destroy();
        runStarted();
        // a new process: the cache comes back from its file
        AudioCacheService.putCache("audio_cache.dat", null);
        cache.onDestroy();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(AudioCacheService.class, "AudioCache.action.START", cache);

        controller = Robolectric.buildActivity(Podcast11993_Episode.class,
                new Intent(app, Podcast11993_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        screen = controller.get();
        Menu menu = new RoboMenu(screen);
        // The menu is built by hand so its items can be read before and after the cache service
        // starts.
        screen.onCreateOptionsMenu(menu);
        idle();
        // Until the cache service has handled its start intent the screen does not know the
        // episode is saved, so Delete stays hidden.
        assertFalse(menu.findItem(R.id.delete).isVisible());
        runStarted();
        assertTrue(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());
    }

    @Test
    public void downloadErrorIsShown() throws Exception {
        // Episode 3 points at missing.mp3, which the server answers with a 404.
        open(2);
        menu(R.id.download);
        runStarted();
        assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Error: "));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void menuCancelsDeletesRewindsStopsAndShares() throws Exception {
        String url = base + "ep1.mp3";
        open(0);
        menu(R.id.download);
        runStarted();
        assertTrue(cache.isCached(url));
        menu(R.id.delete);
        // The removal is not done when the menu click returns, so this polls up to 500 times with
        // 10 ms sleeps, about 5 s, idling each time.
        for (int i = 0; i < 500 && cache.isCached(url); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(cache.isCached(url));
        assertEquals("Deleted", text(R.id.status_text));

        click(R.id.play);
        runStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Rewind sets the player to 0 at once; a second later the seek bar must still be under
        // 2,000 ms.
        menu(R.id.rewind);
        assertEquals(0, player.getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(seekBar().getProgress() < 2000);

        menu(R.id.stop);
        runStarted();
        assertTrue(player.isStopped());

        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the episode title and ends with its URL.
        assertTrue(shared, shared.startsWith("Listening to Episode 1 (") && shared.endsWith(url));

        menu(R.id.download);
        menu(R.id.cancel_download);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The start intents queued by the download are skipped until one whose action ends in
        // CANCEL; String.valueOf turns a null action into "null".
        while (!String.valueOf(cancel.getAction()).endsWith("CANCEL")) {
            cancel = shadowOf(app).getNextStartedService();
        }
        // The cancel names the download by its source URL.
        assertEquals(url, cancel.getStringExtra(P + "extra.FROM_URI"));
    }
}
