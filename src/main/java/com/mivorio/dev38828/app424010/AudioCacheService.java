/*
 * Keeps a table of audio download records for each named cache file, holds one of them as the open
 * cache, and drives downloads, loads, saves and record updates by starting helper services and
 * reacting to their local broadcasts. Commands arrive through onStartCommand or through direct
 * calls on the bound instance; results go back out as this service's own local broadcasts. The
 * static caches table, currentFile, savingFile, loadingFile and pendingFile are shared by the
 * public methods and the four receivers to match each broadcast to a request this instance made.
 * lastChangeTime and lastSaveTime decide when a save is due, and activeDownloads with the
 * downloading set decide when the service leaves the foreground. onCreate must run before any
 * command, since it sets the storage directory, the broadcast manager and the receivers.
 */
package com.mivorio.dev38828.app424010;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev38828.app424010.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the CacheStore queries by passing them on to the open map held in the cache field, with a
 * fixed fallback for each query when that field is null.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Static, so the maps outlive a single service instance within the process. Keyed by cache
     * file name and created on the first putCache; ConcurrentHashMap takes no null key or value,
     * so putCache removes the entry when given a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the file whose map is in cache; empty until selectCache or setCurrentCache sets it.
     * It is the default name for SAVE_CACHE and LOAD_CACHE and is stamped into each download
     * intent, so the downloader receiver can tell which downloads belong to the open file.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends; each saver receiver branch loads it when it is
     * non-empty and then clears it.
     */
    private String pendingFile = "";
    /**
     * hasChanged compares these two times: a change at 1000 ms after a save at 900 ms means a save
     * is due; the SAVED broadcast then sets lastSaveTime to the current time.
     */
    private long lastSaveTime;         // last time saved to file
    private long lastChangeTime;       // last time one of the items was changed

    /**
     * Assigned in onCreate; every broadcast this service sends and every receiver registration
     * goes through it.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second listener; when non-null it gets each status change after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private CacheListener listener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file with a save in flight, or empty. startSaver will not start a second save
     * for the same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFile;
    /**
     * Name of the file with a load in flight, or empty. loadFile skips a repeat request for it,
     * and loader errors and cancels are only reported when they match it.
     */
    private String loadingFile;

    /**
     * Incremented once per download handed to the downloader and decremented on each terminal
     * broadcast for a tracked key; it is clamped at 0, and reaching 0 triggers a save and drops
     * the foreground state.
     */
    private int activeDownloads;                    // number of files downloading

    // List of file keys (urls) which are in process of downloading.
    // This is needed to find out if broadcast received by this service
    // is a download requested started by this service, or from another service.
    private Set<String> downloading;


    /**
     * Sets the shared audio directory, creates the notification channel, makes sure an open map
     * exists with this instance's status listener, and registers the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The directory is a static on AudioCacheMap, so every map, including ones already in the
        // shared table, builds its file paths under this one audio folder in the app's external
        // files area.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio").getAbsolutePath();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later; the id must match the one given to
        // the builder in getNotificationBuilder. Low importance with no lights, vibration or badge
        // keeps download progress quiet and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A map left null or equal to the EMPTY sentinel is replaced with a fresh one that reports
        // deletions to this instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attached here rather than in the field initializer, because field initializers run in
        // the order written and statusListener is still null when cache is first built.
        cache.statusListener = statusListener;

        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // nulls the field, so a later onCreate registers it again exactly once.
        if (downloaderReceiver == null) {
            // One receiver covers all five downloader events; the default category is listed
            // because the senders add it to their intents.
            filter = new IntentFilter("com.mivorio.dev38828.app424010.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev38828.app424010.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev38828.app424010.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev38828.app424010.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver call for any name is not
                // blocked.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev38828.app424010.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev38828.app424010.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev38828.app424010.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev38828.app424010.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadFile for any name proceeds.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev38828.app424010.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev38828.app424010.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev38828.app424010.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; the action must be non-null, since equals is called on it.
     * An unknown action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev38828.app424010.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev38828.app424010.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; when both are empty,
            // startSaver drops the request because it skips empty names.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it the save runs only when
            // hasChanged is true, which is how requestSave avoids rewriting an unchanged file.
            if (!intent.getBooleanExtra("com.mivorio.dev38828.app424010.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCurrent(filename);
            }
        } else if (action.equals("com.mivorio.dev38828.app424010.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // loadFile drops an empty name or one whose load is already running.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev38828.app424010.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev38828.app424010.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the download key; a missing AUTOPLAY_INTENT arrives as null and download
            // then adds no autoplay extra.
            download(intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI"),
                     intent.getBooleanExtra("com.mivorio.dev38828.app424010.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev38828.app424010.AudioCache.action.DELETE")) {
            // The boolean result is not used here; the outcome reaches clients as DELETED or ERROR
            // broadcasts.
            deleteCache(intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI"));
        }

        // The system does not recreate the service after killing it; work resumes only when a
        // later command or bind starts it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again after all have unbound.
        return true;
    }

    /**
     * Receivers are unregistered before anything else so no broadcast lands while state is being
     * torn down. Clearing savingFile first lets the following saveIfChanged start even if a save
     * for the same name is still running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver places the open map in the shared table and starts the saver as a separate
        // service, so this last save carries on after this instance is gone.
        saveIfChanged();

        // The map stays reachable through the shared table, so its listeners are detached here so
        // it stops calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get this instance through the binder and call its public methods directly.
        return new LocalBinder<>(this);
    }

    /**
     * A bound caller passes the instance and the save runs at once; otherwise a SAVE_CACHE command
     * with ONLY_IF_CHANGED is sent to the service. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                // The application context is used so the started service does not hold on to the
                // caller's context.
                Intent intent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.SAVE_CACHE",
                        null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev38828.app424010.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    @Override
    public final int getSavedPosition(String key) {
        // Returns -1 when there is no open map, so callers can tell "no position" from a saved
        // position of 0.
        if (cache != null) {
            return cache.getSavedPosition(key);
        } else {
            return -1;
        }
    }

    /**
     * Maps report each file deletion through this: success becomes a DELETED broadcast and failure
     * an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.ChangeListener deleteListener = new AudioCacheMap.ChangeListener() {
        @Override
        public void onFileDeleted(String name, String toPath, boolean ok) {
            if (ok) {
                broadcastDeleted(name, toPath);
            } else {
                broadcastFileError(name, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The open map. It is built after deleteListener, which is declared above it, so it gets a
     * non-null delete listener. onDestroy sets it to null, which is why each delegating method
     * checks for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastChangeTime, so hasChanged becomes true and the next
     * saveIfChanged writes the file; it also broadcasts STATUS_CHANGE with the state's enum name
     * and the key.
     */
    private CacheListener statusListener = new CacheListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev38828.app424010.extra.STATUS", state.name());
            broadcast.putExtra("com.mivorio.dev38828.app424010.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    // Called when a download finishes successfully
    final void broadcastDownloaded(String key, String toPath) {
        // Sent both for downloads the downloader receiver matches to the open file and after the
        // updater has recorded another file's download; receivers read the key from FROM_URI and
        // the local path from TO_PATH.
        Intent it = new Intent();
        it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.DOWNLOADED");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", key);
        it.putExtra("com.mivorio.dev38828.app424010.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(it);
    }

    // Called when loading or saving a cache file has been cancelled
    final void broadcastCancelled(String filename) {
        // Carries only the file name, so clients tell a cancelled save from a cancelled load by
        // which request they made.
        Intent it = new Intent();
        it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.CANCELLED");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.mivorio.dev38828.app424010.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(it);
    }

    // Broadcasts an error without a message
    final void broadcastError() {
        // FILE is set to an empty string, so receivers reading it get a value rather than null; no
        // key or message is attached.
        Intent it = new Intent();
        it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.ERROR");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.mivorio.dev38828.app424010.extra.FILE", "");
        broadcastManager.sendBroadcast(it);
    }

    // Called when an item in cache has been deleted
    final void broadcastDeleted(String key, String path) {
        Intent it = new Intent();
        it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.DELETED");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", key);
        it.putExtra("com.mivorio.dev38828.app424010.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(it);
    }

    // Broadcasts an error with a message for the given file
    final void broadcastFileError(String key, String message) {
        // Uses the same ERROR action as broadcastError but carries the key and a message instead
        // of FILE, so receivers must check which extras are present.
        Intent it = new Intent();
        it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.ERROR");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.mivorio.dev38828.app424010.extra.ERROR_MESSAGE", message);
        it.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", key);
        broadcastManager.sendBroadcast(it);
    }

    // Listens for download status broadcast signals from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * A download is handled when its stamped cache file name equals currentFile or its key is
         * in the open map; other downloads are ignored, except that DOWNLOADED for another file is
         * passed to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while "a" was open stays current while "a" is still
            // open; after a switch to "b" it only counts if its key is also in b's map.
            boolean isCurrent = filename != null && filename.equals(currentFile);
            // Marks the item DOWNLOADING, tracks the key so its terminal broadcast will count down
            // activeDownloads, and relays the event under this service's own action.
            if ("com.mivorio.dev38828.app424010.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.TO_PATH");
                    cache.setStatus(key, CacheState.DOWNLOADING);
                    // The set ignores duplicates, so a repeated DOWNLOADING for a key already
                    // tracked by download adds nothing.
                    addDownloading(key);
                    Intent it = new Intent();
                    it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.DOWNLOADING");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", key);
                    it.putExtra("com.mivorio.dev38828.app424010.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(it);
                }
            } if ("com.mivorio.dev38828.app424010.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // On completion the item is pinned and marked DOWNLOADED, autoplay is fired if it
                // was requested, tracking for the key is cleared and DOWNLOADED is relayed.
                String key = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.TO_PATH");
                        cache.setPinned(key, true);
                        cache.setStatus(key, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled pending intent throws CanceledException, which is
                            // swallowed, so autoplay is skipped without any report.
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no handling
                                }
                            }
                        }
                        // Read before the key is removed from the set, because isDownloading reads
                        // that set; removing first would make it false for a download of a file
                        // that is no longer open, and the count would not go down.
                        boolean activeDownload =  isCurrent || isDownloading(key);
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        // With two downloads running the count goes 2 to 1 with the service still
                        // in the foreground, then 1 to 0, which saves and calls
                        // stopForeground(true), which also removes the progress notification.
                        if (activeDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so the record is passed to
                    // AudioCacheUpdater to write into that file. All the incoming extras are
                    // copied, so AUTOPLAY and AUTOPLAY_INTENT reach the updater and return in its
                    // SAVED broadcast.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.TO_PATH");
                        // The updater needs a cache file name, a key and a path; if any of them is
                        // missing or empty, nothing is sent.
                        if (filename == null || filename.isEmpty() == true ||
                                key == null || key.isEmpty() == true ||
                                toPath == null || toPath.isEmpty() == true) {
                            // parameters not acceptable to the updater
                        } else {
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev38828.app424010.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev38828.app424010.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev38828.app424010.extra.KEY", key);
                            updateIntent.putExtra("com.mivorio.dev38828.app424010.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and later, where
                            // this call may come while the app is in the background, and plain
                            // startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev38828.app424010.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only the last path segment is shown: "/x/audio/song.mp3" becomes "song.mp3", and
                // if the path has no forward slash, a backslash is tried.
                String key = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    long bytesRead = intent.getLongExtra("com.mivorio.dev38828.app424010.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.mivorio.dev38828.app424010.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.TO_PATH");
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) slash = toPath.lastIndexOf('\\');
                        if (slash >= 0) {
                            toPath = toPath.substring(slash+1);
                        }
                    } else {
                        toPath = "";
                    }
                    // Missing byte counts default to 0; both longs are narrowed to int because
                    // setProgress takes ints.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int)contentLength, (int)bytesRead, false).build();
                    // The same id as startForeground, so each update replaces the foreground
                    // notification in place, and setOnlyAlertOnce keeps repeats silent.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev38828.app424010.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        // The item is marked CANCELLED; no event is relayed, and only a tracked or
                        // current download releases its count.
                        cache.setStatus(key, CacheState.CANCELLED);
                        boolean activeDownload =  isCurrent || isDownloading(key);
                        if (activeDownload) {
                            if (downloading != null) {
                                downloading.remove(key);
                                if (downloading.isEmpty()) {
                                    downloading = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev38828.app424010.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.contains(key)) {
                        // Relays the downloader's message with the key when there is one;
                        // otherwise sends the bare error broadcast.
                        cache.setStatus(key, CacheState.ERROR);
                        String errors = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.ERROR_MESSAGE");
                        if (errors != null && errors.length() > 0) {
                            Intent it = new Intent();
                            it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.ERROR");
                            it.addCategory(Intent.CATEGORY_DEFAULT);
                            it.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", key);
                            it.putExtra("com.mivorio.dev38828.app424010.extra.ERROR_MESSAGE", errors);
                            broadcastManager.sendBroadcast(it);
                        } else {
                            broadcastError();
                        }

                        // As in the DOWNLOADED branch, this is computed while the key is still in
                        // the set, so a tracked download always gives back its count.
                        boolean activeDownload =  isCurrent || isDownloading(key);
                        if (activeDownload) {
                            if (downloading != null) {
                                downloading.remove(key);
                                if (downloading.isEmpty()) {
                                    downloading = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Listens for signals from cache loader service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Loader broadcasts come in two kinds: merge loads started by mergeFile, marked by
         * MERGE_AND_DELETE, and plain loads started by loadFile, matched through currentFile and
         * loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev38828.app424010.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For a merge, the loaded file's map, looked up by name in the shared table,
                    // is given the open map's entries, becomes the open map, and is registered
                    // under currentFile; the merged file is then deleted, marked not found and
                    // dropped from the table.
                    if (intent.getBooleanExtra("com.mivorio.dev38828.app424010.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap map = null;
                        boolean okay = false;
                        // The open file is never merged into itself; if the table holds no map for
                        // the name, nothing changes and no LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile) == true) {
                            map = getCache(filename);
                        }
                        if (map != null) {
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != cache && cache != null) {
                                    map.copyFrom(cache);
                                }
                                cache = map;
                                // With currentFile empty, putCache ignores the call and the merged
                                // map is only held in the cache field.
                                putCache(currentFile, cache);
                            }

                            // delete merged file
                            File file = getFileStreamPath(filename);
                            String toPath = file.getAbsolutePath();
                            if (file.exists()) {
                                // The callback does nothing, so whether the merged file was
                                // deleted is not reported.
                                new DeleteTask(new DeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean ok) {
                                    }
                                }).execute(toPath);
                            }
                            // Sets the notfound flag for the name, so mergeFile skips it on later
                            // calls even if the delete fails.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                            okay = true;
                        }
                        if (okay) {
                            // Marks the merged result as unsaved, so the next saveIfChanged writes
                            // it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // If the table now holds a different map under this name, the open map's
                        // entries are copied into it before it becomes the open map; if it holds
                        // the same map, nothing is copied.
                        setCurrentCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after setCurrentCache, so any loadFile it makes for this
                        // same name sees the load as running and is skipped.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // A load of a file that is not the open one leaves its map in the shared
                        // table for a later selectCache; the load itself has ended.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev38828.app424010.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
                if (filename != null) {
                    // A cancel is reported only for the load this instance started.
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev38828.app424010.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
                // A merge whose file is missing is just flagged so mergeFile will not ask for it
                // again; no error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev38828.app424010.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null) {              // only report error if this service requested
                                                            // the operation
                    if (filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev38828.app424010.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
                // Merge errors are not reported, and loadingFile is left alone because mergeFile
                // never sets it.
                if (!intent.getBooleanExtra("com.mivorio.dev38828.app424010.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // Listens for signals from cache saver service
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only broadcasts for the name in savingFile are handled. Each outcome clears savingFile
         * and then starts any pending load, so a queued load never runs against a file that is
         * still being written.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev38828.app424010.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Stamping the save time makes hasChanged false until the next status
                        // change.
                        lastSaveTime = System.currentTimeMillis();
                        Intent it = new Intent();
                        it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.SAVED");
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        it.putExtra("com.mivorio.dev38828.app424010.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(it);
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev38828.app424010.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // lastSaveTime is not updated here, so hasChanged stays true and the next
                        // saveIfChanged tries again.
                        broadcastCancelled(filename);
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev38828.app424010.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // As with a cancel, the file still counts as changed, and the error
                        // broadcast carries no file name.
                        broadcastError();
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    // Listens for signals from cache updater service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Reports on records the updater wrote into a file that was not open. The count is given
         * back only if the key is still tracked, for example when this service started the
         * download and then switched files so that the key was in neither the open file nor the
         * open map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev38828.app424010.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY", false);
                    // AUTOPLAY and its pending intent are the downloader's extras copied into the
                    // updater request, so playback starts only once the record is stored.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no handling
                            }
                        }
                    }
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked key, such as one from a download another instance started,
                        // is still relayed as DOWNLOADED but leaves the count alone.
                        broadcastDownloaded(key, toPath);
                    }
                }

            } else if ("com.mivorio.dev38828.app424010.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error from the updater only release tracking and the count;
                    // nothing is broadcast for them.
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev38828.app424010.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Returns true if cache contents has been modified since last save.
    private boolean hasChanged() {
        // Both times start at 0, so a fresh instance reports no change until the first status
        // change.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            // Uses currentFile; if no file is open, startSaver drops the empty name.
            saveCurrent(currentFile);
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A save request for a name that is already being saved is dropped, not queued.
        if (filename != null && filename.length() > 0 &&
                cache != null && filename.equals(savingFile) == false) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the name, so the map is first placed in the shared table
            // under that name.
            putCache(filename, cache);
            intent.putExtra("com.mivorio.dev38828.app424010.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the open file. With no map in the table, an empty one is registered, made
     * open and a load is requested; with a map, that map's listeners are rewired to this instance
     * and, if merge is set, the current map's entries are copied into it.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadFile(filename);
        } else {
            // Maps in the shared table may still carry listeners from an earlier instance or null
            // ones after onDestroy, so both are reset before the map is used.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cache != null && map != cache) {
                map.copyFrom(cache);
            }
            cache = map;
        }
        // Set last, so the loadFile call above runs while currentFile still names the previous
        // file.
        currentFile = filename;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every update; the channel id matches the one created in
        // onCreate, and download and progress handling only change its text and progress on each
        // use.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for a missing or empty name and before any map has been stored.
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        } else {
            return null;
        }
    }

    public static void putCache(String filename, AudioCacheMap cache) {
        // Empty names are ignored; a null map removes the entry, since the concurrent map cannot
        // hold null.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The write is asynchronous through apply; mergeFile reads the same preferences file
            // and the same "notfound_" key prefix.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveCurrent(String filename) {
        // Always saves the open map, whichever name is given.
        startSaver(filename, cache);
    }

    final void loadFile(String filename) {
        // Returns at once if the name is empty or its load is already running; otherwise marks it
        // as loading before starting the loader, so the loader receiver can match the reply.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile) == true) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev38828.app424010.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A load that was waiting in pendingFile is now running, so it is removed from the
            // wait.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    private void addDownloading(String key) {
        // Built lazily; the receivers set it back to null when it empties, so null means no key is
        // tracked.
        if (downloading == null) {
            downloading = new ArraySet<>();
        }
        downloading.add(key);
    }

    public final boolean download(String key, boolean autoplay) {
        // Never overwrites an existing file and passes no pending intent for autoplay.
        return download(key, false, autoplay, null);
    }

    /**
     * Returns true when the key is already downloading, already cached with its file on disk, or
     * newly started; returns false when there is no open map, the key is empty, or storage is
     * unavailable.
     */
    public final boolean download(String key, boolean overWrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // Checked first, so a key already in flight gets no second intent and no extra count.
        if (isDownloading(key)) {
            return true;        // already downloading
        }
        if (cache != null && key != null && key.length() > 0) {
            // A record whose file is gone from disk falls through and is downloaded again.
            if (overWrite == false && cache.isCached(key)) {
                String toPath = cache.getFilePath(key);
                File downloaded = new File(toPath);
                if (downloaded.exists()) {
                    cache.setStatus(key, CacheState.READY);

                    Intent it = new Intent();
                    it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.ALREADY_IN_CACHE");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", key);
                    it.putExtra("com.mivorio.dev38828.app424010.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(it);
                    return true; // already in cache
                }
            }
            // When storage is unavailable nothing is queued and the method returns false.
            if (StorageCheck.isAvailable()) {
                cache.setStatus(key, CacheState.QUEUED);

                File dir = new File(cache.getDirectory());
                // The mkdirs result is ignored; an existing directory is fine, and the downloader
                // writes into it.
                dir.mkdirs();
                // The path is made and stored first, so TO_PATH below is read back from the map
                // and matches later lookups.
                String path = cache.makePath(key);
                cache.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev38828.app424010.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.mivorio.dev38828.app424010.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY", autoplay);
                // Records which file was open when the download started; the downloader returns it
                // so the receiver can work out isCurrent.
                intent.putExtra("com.mivorio.dev38828.app424010.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev38828.app424010.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev38828.app424010.extra.OVERWRITE", false);

                // Accept asks for audio, and text/html is listed as unacceptable, so the
                // downloader can turn down an HTML page served in its place.
                ArrayList<String> unsupported = new ArrayList<String>();
                unsupported.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev38828.app424010.extra.UNACCEPTABLE_MIME_TYPES", unsupported);

                // The shared builder may still hold the last progress text, so the text is reset
                // before going into the foreground.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Every download handed to the downloader counts one and puts the service in the
                // foreground under the same notification id that progress updates use. Each terminal
                // downloader or updater broadcast for a key in the downloading set takes one back off.
                activeDownloads++;
                // Called on every download; the same id replaces the notification, and the service
                // enters the foreground before the downloader is started.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addDownloading(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Without an open map the call does nothing.
     */
    public final void setStatus(String key, CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Without an open map the call does nothing; getSavedPosition then returns -1.
     */
    public final void setSavedPosition(String key, int progress) {
        if (cache != null) {
            cache.setSavedPosition(key, progress);
        }
    }

    @Override
    public final CacheState getStatus(String key) {
        // Falls back to NONE without an open map.
        if (cache != null) {
            return cache.getStatus(key);
        } else {
            return CacheState.NONE;
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            // Falls back to CacheItem.empty() rather than null without an open map.
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    final boolean isDownloading(String key) {
        // Null-safe for both the set and the key, so untracked and null keys return false.
        return downloading != null && key != null && downloading.contains(key);
    }

    public final void mergeFile(String filename) {
        // The name must be non-null, since length is called on it.
        if (filename.length() > 0) {
            boolean okay = true;
            if (okay && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A name flagged by markNotFound is skipped, so a merge that once failed or
                    // finished is not requested again.
                    okay = !prefs.getBoolean("notfound_" + filename, false) == true;
                }
            }
            if (okay) {
                // The open file is never merged; loadingFile is not set, and the loader's replies
                // carry MERGE_AND_DELETE so the loader receiver can tell them apart.
                if (!filename.equals(currentFile) == true) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev38828.app424010.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev38828.app424010.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switching files: the same name does nothing, and with no file open the new one is adopted
     * with merge so entries already in the unnamed map carry over.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }
                // The outgoing map is registered and saved under its own name before the switch,
                // then the new file opens without merging, so the two files stay separate.
                putCache(currentFile, cache);
                saveCurrent(currentFile);
            }
            // Also reached when cache is null, which goes straight to building or adopting the map
            // for the new name.
            setCurrentCache(filename, false);
        }
    }

    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    public final boolean deleteCache(final String key) {
        // Returns false when nothing could be deleted: no map, an empty key, no storage, or a key
        // with no cached record.
        if (cache == null || key == null || key.length() == 0 ||
                StorageCheck.isAvailable() != true) {
            return false;
        }
        if (cache.isCached(key) != true) {              // not in cache
            return false;
        }
        final String toPath = cache.getFilePath(key);
        // A cached record with no path counts as handled, but nothing changes.
        if (toPath == null || toPath.length() == 0) {
            return true;
        }
        File file = new File(toPath);
        // A file already gone just unpins the item and resets it to READY, with no DELETED
        // broadcast.
        if (file.exists() != true) {
            cache.setPinned(key, false);
            cache.setStatus(key, CacheState.READY);
            return true;
        }
        // The callback reads the cache field when it runs, so it updates whichever map is open at
        // that time.
        DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean ok) {
                if (ok) {
                    cache.setPinned(key, false);
                    cache.setStatus(key, CacheState.READY);
                    broadcastDeleted(key, toPath);
                } else {
                    broadcastFileError(key, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        });
        task.execute(toPath);
        return true;
    }

    public final String getFilePath(String key) {
        // Returns an empty string, never null from this method, when there is no open map.
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(key);
        }
        return path;
    }

    public final boolean isCached(String key) {
        // False without an open map.
        boolean status = false;
        if (cache != null) {
            status = cache.isCached(key);
        }
        return status;
    }

    public final boolean contains(String key) {
        // False without an open map.
        boolean status = false;
        if (cache != null) {
            status = cache.contains(key);
        }
        return status;
    }

    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheState status = cache.getStatus(key);
            // Only queued or running downloads get a cancel request; the count and tracking are
            // updated later when the downloader's CANCELLED broadcast arrives.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev38828.app424010.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev38828.app424010.extra.TIMESTAMP", System.currentTimeMillis());
                // Sends the open file name so the downloader can match the request.
                intent.putExtra("com.mivorio.dev38828.app424010.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    final void broadcastLoaded(String filename) {
        // Sent for a plain load of the open file and after a successful merge; clients get the
        // name of the file that was read.
        Intent it = new Intent();
        it.setAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.LOADED");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.mivorio.dev38828.app424010.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(it);
    }
}
