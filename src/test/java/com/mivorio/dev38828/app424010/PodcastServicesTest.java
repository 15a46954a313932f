/*
 * Exercises the cache, downloader, metadata loader and playlist manager services directly, without
 * a page. A local HTTP server answers .mp3 paths with 3 MiB bodies, labels /page.mp3 as text/html
 * and gives 404 to everything else. For /slow.mp3 it pauses halfway until release is counted down,
 * so a cancel can land mid-transfer. Every local broadcast of interest collects in received, and
 * take and states filter it by action and address. Started services normally run on the test
 * thread through runStarted; the cancel tests run FileDownloader on another thread so the test can
 * interrupt it.
 */
package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev38828.app424010.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PodcastServicesTest {
    /**
     * PM prefixes the playlist manager's actions and broadcasts, and PMX prefixes its extras.
     */
    private static final String P = "com.mivorio.dev38828.app424010.";
    private static final String X = P + "extra.";
    private static final String PM = P + "Podcast11993.PlaylistManager.";
    private static final String PMX = P + "PlaylistManager.extra.";
    /**
     * SIZE is 3 × 1024 × 1024 = 3145728 bytes, the length of every .mp3 body.
     */
    private static final int SIZE = 3 * 1024 * 1024;

    private Application app;
    private LocalServer server;
    private String base;
    /**
     * halfSent opens once the slow body's first half is flushed. release lets the handler send the
     * rest, and the handler waits for it for at most 10 s.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * The controllers are kept so that tearDown can destroy every cache service a test created.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<ServiceController<AudioCacheService>>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                boolean slow = path.equals("/slow.mp3");
                if (!path.endsWith(".mp3")) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
                // The full length is declared up front, which lets progress broadcasts report a
                // TOTAL_BYTES of SIZE.
                exchange.sendResponseHeaders(200, SIZE);
                OutputStream out = exchange.getResponseBody();
                try {
                    // The two writes of SIZE/2 + 1024 = 1573888 and SIZE/2 - 1024 = 1571840 bytes
                    // add up to SIZE. The pause sits after the first, so a cancel sees a partly
                    // written body.
                    out.write(new byte[SIZE / 2 + 1024]);
                    out.flush();
                    if (slow) {
                        halfSent.countDown();
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(new byte[SIZE / 2 - 1024]);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
                exchange.close();
            }
        }, false);
        base = server.base + "/";
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Each action is listed by name because an IntentFilter matches exact action strings only.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // release is counted down before the server stops, so a handler still blocked on the slow
        // body can finish.
        release.countDown();
        server.stop();
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service that was started, as the system would, until none is left. */
    private void runStarted() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            IntentService service = (IntentService) Robolectric.buildService((Class<IntentService>) cls).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            idle();
        }
    }

    /**
     * This returns the captured broadcasts for one action in arrival order, without removing them.
     */
    private List<Intent> take(String action) {
        List<Intent> list = new ArrayList<Intent>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                list.add(intent);
            }
        }
        return list;
    }

    /**
     * This lists the STATUS_CHANGE values for one FILE key in order, so a whole download's
     * progression can be compared at once.
     */
    private List<String> states(String key) {
        List<String> list = new ArrayList<String>();
        for (Intent intent : take(P + "AudioCache.broadcast.STATUS_CHANGE")) {
            if (key.equals(intent.getStringExtra(X + "FILE"))) {
                list.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return list;
    }

    private AudioCacheService cacheService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private AudioCacheService downloaded(String url) throws Exception {
        return downloaded(cacheService(), url);
    }

    /**
     * download must accept the request. runStarted then runs the downloader to completion on the
     * test thread, so when it returns the download has either finished or failed.
     */
    private AudioCacheService downloaded(AudioCacheService cache, String url) throws Exception {
        assertTrue(cache.download(url, false, false, null));
        runStarted();
        return cache;
    }

    @Test
    public void downloadWritesTheFileAndAnswersAlreadyInCacheAfterwards() throws Exception {
        String url = base + "ep.mp3";
        AudioCacheService cache = downloaded(url);

        // A fresh download reports QUEUED, DOWNLOADING and DOWNLOADED, in that order.
        assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertEquals(SIZE, new File(cache.getFilePath(url)).length());
        assertTrue(cache.isCached(url));
        assertEquals(SIZE, take(P + "FileDownloader.broadcast.PROGRESS").get(0).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(url, take(P + "AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The second request for the same address is answered from the cache: one ALREADY_IN_CACHE
        // broadcast and no started service.
        assertTrue(cache.download(url, false, false, null));
        idle();
        assertEquals(1, take(P + "AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertNull(shadowOf(app).getNextStartedService());
        // an answer from the cache leaves no download notification up
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInErrorWithTheirMessage() throws Exception {
        AudioCacheService cache = cacheService();
        // missing.txt gets a 404 and page.mp3 a 200 labelled text/html; both must end in ERROR
        // with a message and leave no file.
        for (String name : new String[]{"missing.txt", "page.mp3"}) {
            received.clear();
            String url = base + name;
            downloaded(cache, url);
            assertEquals(CacheState.ERROR, cache.getStatus(url));
            Intent error = take(P + "AudioCache.broadcast.ERROR").get(0);
            assertEquals(url, error.getStringExtra(X + "FROM_URI"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").length() > 0);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelMidwayEndsInCancelledWithNoErrorAndNoFile() throws Exception {
        final String url = base + "slow.mp3";
        AudioCacheService cache = cacheService();
        cache.download(url, false, false, null);
        // The queued request is handed by hand to a worker thread, so the test thread is free to
        // cancel while the body is still arriving.
        final Intent request = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread() {
            @Override
            public void run() {
                downloader.onHandleIntent(request);
            }
        };
        worker.start();
        // Once halfSent opens, the transfer is halfway through, and idling delivers the progress
        // broadcasts sent so far.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        idle();
        cache.cancelDownload(url);
        // The CANCEL intent goes to the same downloader instance while its worker is busy, using
        // startId 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        worker.join(10000);
        // The short sleep and idle let broadcasts posted by the worker thread reach the receiver
        // before the asserts.
        Thread.sleep(300);
        idle();

        assertEquals(CacheState.CANCELLED, cache.getStatus(url));
        assertFalse(take(P + "FileDownloader.broadcast.CANCELLED").isEmpty());
        assertTrue(take(P + "AudioCache.broadcast.ERROR").isEmpty());
        File file = new File(cache.getFilePath(url));
        assertFalse(file.exists());
        // Neither the finished file nor a leftover .part file may remain after the cancel.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void aCancelWithNoExtrasEndsTheRunningDownloadAndTheQueuedOneStillComes() throws Exception {
        AudioCacheService cache = cacheService();
        cache.download(base + "slow.mp3", false, false, null);
        cache.download(base + "ep.mp3", false, false, null);
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        FileDownloader downloader = controller.get();
        // Both requests are queued on one downloader, and halfSent shows that the slow download is
        // running off the test thread.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // The cancel carries no extras, so it names no address, and it ends whatever download is
        // running.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 3);
        // The system ends a service that stopped itself, and its queue with it.
        if (shadowOf(downloader).isStoppedBySelf()) {
            controller.destroy();
        }
        release.countDown();
        // The test polls for up to 5 s until the queued ep.mp3 download reports DOWNLOADED.
        for (int i = 0; i < 500 && take(P + "AudioCache.broadcast.DOWNLOADED").isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(CacheState.CANCELLED, cache.getStatus(base + "slow.mp3"));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(base + "ep.mp3"));
    }

    @Test
    public void metadataGivesTheArtistAsArtist() throws Exception {
        File file = new File(app.getFilesDir(), "tagged.mp3");
        assertTrue(file.createNewFile());
        // The empty file only supplies a real descriptor. The shadow retriever returns the artist
        // for the matching descriptor, offset and length, which are 0 and 100 in both places.
        AssetFileDescriptor descriptor = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 100), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        // doInBackground is called directly on the test thread with a null constructor argument,
        // and its result is cast to MediaMetadata.
        MediaMetadata metadata = (MediaMetadata) new MetadataLoader(null).doInBackground(new AssetFileDescriptor[]{descriptor});
        assertEquals("The Host", metadata.artist);
    }

    @Test
    public void deleteRemovesTheFileAndAnswersDeleted() throws Exception {
        String url = base + "ep.mp3";
        AudioCacheService cache = downloaded(url);
        File file = new File(cache.getFilePath(url));
        assertTrue(cache.deleteCache(url));
        // The deletion finishes off the test thread, so the loop polls for DELETED for up to 5 s.
        for (int i = 0; i < 500 && take(P + "AudioCache.broadcast.DELETED").isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(url, take(P + "AudioCache.broadcast.DELETED").get(0).getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // Once its file is deleted, the address's status returns to READY.
        assertEquals(CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void cacheSavedAndLoadedKeepsStatesAndPositionsAndMergeKeepsBoth() throws Exception {
        AudioCacheService cache = cacheService();
        // selectCache starts a load service, which runStarted runs before the test records any
        // state.
        cache.selectCache("test_cache.dat");
        runStarted();
        cache.setProgressAndStatus("http://a/1.mp3", 1234, CacheState.PAUSED);
        AudioCacheService.requestSave(app, cache);
        runStarted();
        assertTrue(app.getFileStreamPath("test_cache.dat").exists());

        AudioCacheMap other = new AudioCacheMap(null);
        other.setProgressAndStatus("http://a/2.mp3", 99, CacheState.STOPPED);
        other.write(app, "test_other.dat");
        // The cache entry is cleared and the first service destroyed, so the next service has to
        // read the file back from storage.
        AudioCacheService.putCache("test_cache.dat", null);
        services.remove(0).destroy();
        runStarted();

        AudioCacheService loaded = cacheService();
        loaded.selectCache("test_cache.dat");
        runStarted();
        assertEquals(1234, loaded.getSavedPosition("http://a/1.mp3"));
        assertEquals(CacheState.PAUSED, loaded.getStatus("http://a/1.mp3"));

        // The merge adds the other file's entry without replacing the loaded one. The second
        // LOADED broadcast names the merged file, and the first comes from selectCache.
        loaded.mergeFile("test_other.dat");
        runStarted();
        assertEquals(1234, loaded.getSavedPosition("http://a/1.mp3"));
        assertEquals(99, loaded.getSavedPosition("http://a/2.mp3"));
        assertEquals(CacheState.STOPPED, loaded.getStatus("http://a/2.mp3"));
        assertEquals("test_other.dat", take(P + "AudioCache.broadcast.LOADED").get(1).getStringExtra(X + "FILENAME"));
    }

    @Test
    public void downloadForACacheFileNoLongerOpenIsRecordedInThatFile() throws Exception {
        String url = base + "ep.mp3";
        AudioCacheService cache = cacheService();
        cache.selectCache("test_first.dat");
        runStarted();
        // The download is queued while test_first.dat is selected. The switch to test_second.dat
        // happens before runStarted runs it, so its result has to reach the first file.
        cache.download(url, false, false, null);
        cache.selectCache("test_second.dat");
        runStarted();

        assertEquals(url, take(P + "AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        AudioCacheMap first = AudioCacheMap.read(app, "test_first.dat");
        assertTrue(first.isCached(url));
        assertEquals(SIZE, new File(first.getFilePath(url)).length());
        assertFalse(cache.contains(url));
    }

    /** The manager, reading its track arrays from the map given. */
    public static class ArraysManager extends Podcast11993_PlaylistManager {
        static final Map<Integer, String[]> arrays = new HashMap<Integer, String[]>();

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays.get(id);
                }
            };
        }
    }

    /**
     * A fresh manager handles each intent on the test thread, and idling delivers its broadcasts.
     */
    private void manager(String action, Intent extras) {
        Intent intent = new Intent(PM + "action." + action);
        intent.putExtras(extras);
        Robolectric.buildService(ArraysManager.class).create().get().onHandleIntent(intent);
        idle();
    }

    /**
     * Ids 1 to 4 stand for the files, titles, descriptions and track types arrays. The current
     * playlist is set to a builder carrying the path and activity class that the expanded playlist
     * is expected to keep.
     */
    private Intent expandExtras(String... types) {
        ArraysManager.arrays.put(1, new String[]{base + "1.mp3", base + "2.mp3"});
        ArraysManager.arrays.put(2, new String[]{"One", "Two"});
        ArraysManager.arrays.put(3, new String[]{"First", "Second"});
        ArraysManager.arrays.put(4, types);
        Intent extras = new Intent();
        extras.putExtra(PMX + "FILES_RES_ID", 1);
        extras.putExtra(PMX + "TITLES_RES_ID", 2);
        extras.putExtra(PMX + "DESCRIPTIONS_RES_ID", 3);
        extras.putExtra(PMX + "TRACK_TYPES_RES_ID", 4);
        extras.putExtra(PMX + "FILENAME", "test_playlist.json");
        extras.putExtra(PMX + "SAVE_AFTER_EXPANDING", true);
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "test/playlist";
        builder.activityClassName = P + "Podcast11993_Episode";
        Podcast11993_PlaylistManager.setCurrentPlaylist(builder.build());
        return extras;
    }

    private Intent loadExtras(String filename) {
        Intent extras = new Intent();
        extras.putExtra(PMX + "FILENAME", filename);
        // 86400000 ms is one day, the largest age a loaded playlist may have and still be
        // accepted.
        extras.putExtra(PMX + "MAX_AGE_MILLISECS", 86400000L);
        return extras;
    }

    @Test
    public void expandSavesAndLoadReadsTheSameTracksBackFresh() {
        manager("EXPAND", expandExtras("REMOTE", "LIVE"));
        Playlist expanded = Podcast11993_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals(P + "Podcast11993_Episode", expanded.className);
        assertNotNull(take(PM + "broadcast.PLAYLIST_EXPANDED").get(0));
        assertEquals(1, take(PM + "broadcast.PLAYLIST_SAVED").size());

        manager("LOAD", loadExtras("test_playlist.json"));
        assertEquals("test/playlist", take(PM + "broadcast.PLAYLIST_LOADED").get(0).getStringExtra(PMX + "PLAYLIST_ID"));
        Playlist loaded = Podcast11993_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        // The LIVE track type survives a save and a load, so the second loaded item is live.
        assertTrue(loaded.getItem(1).isLive());
        assertEquals(PlaylistStatus.FRESH, Podcast11993_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadSaysNotFoundForAMissingFileAndStaleForAnOldPlaylist() {
        manager("LOAD", loadExtras("no_such_playlist.json"));
        assertEquals("NOT_FOUND", take(PM + "broadcast.PLAYLIST_NOT_LOADED").get(0).getStringExtra(PMX + "STATUS"));

        // the age counts from when the tracks were built, not from the last save
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "old";
        // Two days back is twice the one-day limit passed by loadExtras, so the load must report
        // STALE.
        builder.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        Podcast11993_PlaylistManager.setCurrentPlaylist(builder.build());
        manager("SAVE", loadExtras("old_playlist.json"));
        manager("LOAD", loadExtras("old_playlist.json"));
        assertEquals("STALE", take(PM + "broadcast.PLAYLIST_NOT_LOADED").get(1).getStringExtra(PMX + "STATUS"));
    }

    @Test
    public void expandWithAnUnknownTrackTypeEndsInErrorExpanding() {
        // VIDEO is not a type the manager accepts, so the expansion fails and no PLAYLIST_EXPANDED
        // broadcast is sent.
        manager("EXPAND", expandExtras("REMOTE", "VIDEO"));
        assertEquals("ERROR_EXPANDING", take(PM + "broadcast.ERROR").get(0).getStringExtra(PMX + "STATUS"));
        assertArrayEquals(new Object[0], take(PM + "broadcast.PLAYLIST_EXPANDED").toArray());
    }

    @Test
    public void cancelledManagerReportsCancelledExpanding() {
        Podcast11993_PlaylistManager manager = Robolectric.buildService(ArraysManager.class).create().get();
        // The CANCEL reaches this same instance before the expand is handled on the test thread,
        // so the expansion reports CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        Intent expand = new Intent(PM + "action.EXPAND");
        expand.putExtras(expandExtras("REMOTE", "REMOTE"));
        manager.onHandleIntent(expand);
        idle();
        assertEquals("CANCELLED_EXPANDING", take(PM + "broadcast.ERROR").get(0).getStringExtra(PMX + "STATUS"));
    }
}
