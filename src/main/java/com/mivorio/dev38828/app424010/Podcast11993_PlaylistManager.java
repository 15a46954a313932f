package com.mivorio.dev38828.app424010;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the given playlist file from the application's data directory.
 * <p>
 * <p>Also expands playlists from their resource arrays and saves playlists
 * into said directory.
 * </p>
 * <p>
 * All methods are run on a service thread. To cancel the manager, send the
 * {@link #onStartCommand(Intent, int, int) onStartCommand()} method a CANCEL action.
 * </p>
 */
public class Podcast11993_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.action.CANCEL";

    /**
     * Extra that holds the name of the file being loaded/saved.
     */
    static final String EXTRA_FILENAME
            = "com.mivorio.dev38828.app424010.PlaylistManager.extra.FILENAME";

    /**
     * Extra that holds the maximum age (in milliseconds) that a playlist
     * may be for it to be considered valid.
     */
    static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev38828.app424010.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra that specifies the playlist should be saved after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev38828.app424010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev38828.app424010.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev38828.app424010.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev38828.app424010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev38828.app424010.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra that holds an id used to identify a particular playlist.
     */
    static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev38828.app424010.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra that holds the status of the manager (should be one of
     * the {@link PlaylistStatus} values).
     */
    static final String EXTRA_STATUS
            = "com.mivorio.dev38828.app424010.PlaylistManager.extra.STATUS";

    /**
     * Broadcast intent action used when a playlist has been saved successfully.
     */
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent action used when a playlist has been successfully loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent action used when a playlist has failed to be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent action used when an error (of any type) has occurred.
     */
    static final String BROADCAST_ERROR
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast intent action used when a playlist has been successfully expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Flag set to true if the manager process has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader instance used to load or save the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * The expander instance used to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Broadcast manager instance used to send messages back to main application.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name of the preferences file used to store the current status.
     */
    private static final String PREF_FILENAME
            = "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager";

    /**
     * The preference key used to store the current status.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * The current status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Podcast11993_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles intents one at a
        // time in arrival order.
        super("Podcast11993_PlaylistManager");
    }

    /**
     * Get the prefix used in the actions handled by the playlist manager.
     *
     * @return the prefix to use for all actions connected with the playlist manager.
     */
    public static String getActionPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a different
        // prefix without "Podcast11993".
        return "com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.";
    }

    /**
     * Return an intent to use in order to start loading a playlist file
     * from the application's data directory.
     *
     * @param context  context required to create the intent object.
     * @param filename name of the playlist file to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Podcast11993_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Podcast11993_PlaylistManager.class);
        intent.putExtra(Podcast11993_PlaylistManager.EXTRA_FILENAME,
                filename);
        // Always 0, so playlists loaded through this intent never expire. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(Podcast11993_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist from the named file in the application's data directory.
     *
     * @param filename         name of the internal data file to use.
     * @param expiryTimeMillis maximum age of saved file to still consider it as valid.
     *                         0 allows any aged file.
     * @return created instance of loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long expiryTimeMillis) {
        long now = 0;
        Playlist newPlaylist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // A cancelled or failed load sets no status here, so the status stays LOADING and
                // null is returned.
                if (!(this.playlistLoader.isCancelled()
                        || this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.ERROR)) {
                    // If we have an expiry time set, then check if the age of the saved
                    // playlist is still acceptable.
                    long age = now - this.playlistLoader.timestamp;
                    // With an expiry of 86400000 and a file saved 90000000 ms before now, the age
                    // exceeds the limit, the status becomes STALE and no playlist is returned. A
                    // negative age, from a saved timestamp later than now, also counts as stale.
                    // An expiry of 0 or less skips the check.
                    if (expiryTimeMillis > 0 && (age < 0 || age > expiryTimeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = new Playlist(this.playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before it becomes current and before the
                        // LOADED broadcast is sent.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Used to determine if the manager is expanding the current playlist.
     *
     * @param container activity or service that may be holding shared preferences
     *                  data which records the status.
     */
    static boolean isExpanding(ContextWrapper container) {
        // The status comes from the preferences file, not from a running service. This works from
        // any component of the app and reflects the last committed status even after the service
        // has stopped.
        return Podcast11993_PlaylistManager.readStatus(container) == PlaylistStatus.EXPANDING;
    }

    /**
     * Used to determine if the manager is loading or expanding the current
     * playlist.
     *
     * @param container activity or service that may be holding shared preferences
     *                  data which records the status.
     */
    static boolean isLoading(ContextWrapper container) {
        PlaylistStatus status = Podcast11993_PlaylistManager.readStatus(container);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Used to determine if the manager is saving or expanding the current
     * playlist.
     *
     * @param container activity or service that may be holding shared preferences
     *                  data which records the status.
     */
    static boolean isSaving(ContextWrapper container) {
        PlaylistStatus status = Podcast11993_PlaylistManager.readStatus(container);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Retrieve a status value from the preferences file.
     *
     * @param container the activity or service that may be holding shared preferences
     *                  data which records the status.
     * @return the status retrieved from the preferences file. If the preference entry
     * doesn't exist, returns the UNKNOWN status instead.
     */
    static PlaylistStatus readStatus(ContextWrapper container) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                container.getSharedPreferences(Podcast11993_PlaylistManager.PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Podcast11993_PlaylistManager.PREF_STATUS)) {
            // setStatus stores name(), so renaming a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException for a value already stored.
            status = PlaylistStatus.valueOf(
                    prefs.getString(Podcast11993_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives the service instance, which stops once its queue of
        // intents is empty.
        Podcast11993_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * Save the supplied playlist into the named file.
     *
     * @param playlist the playlist to save to disk
     * @param filename name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            // This must come before the loader below is assigned, because onDestroy does not
            // cancel the loader while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }

            try {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
                DataOutputStream writer = null;
                try {
                    writer = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(filename, Context.MODE_PRIVATE)));
                    this.playlistLoader.write(writer);
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.DONE;
                } catch (IOException ioe) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.ERROR;
                    throw ioe;
                } finally {
                    if (writer != null) {
                        try {
                            writer.flush();
                        } catch (IOException ioff) {
                            throw ioff;
                        } finally {
                            writer.close();
                        }
                    }
                }

                // Reached only after the write, flush and close all completed without an
                // exception.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Podcast11993_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Podcast11993_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or any IOException during writing
        // or closing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Store the given status into the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(Podcast11993_PlaylistManager.PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Podcast11993_PlaylistManager.PREF_STATUS, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast intent with details about an error that has occurred.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(Podcast11993_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that was last set, so every caller sets its error status before
        // calling this.
        intent.putExtra(Podcast11993_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Podcast11993_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Podcast11993_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Podcast11993_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be assigned before any intent is
        // handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is running, so a write in progress is
        // not reported as cancelled when the service is torn down.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistLoader != null
                && (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
                || this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (Podcast11993_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set first so that isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Podcast11993_PlaylistManager.EXTRA_FILENAME);
                // Expiry time set to 1 day (in ms), if none set explicitly.
                long expiryTimeMillis = intent.getLongExtra(
                        Podcast11993_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this
                        .loadPlaylist(filename, expiryTimeMillis);
                // The expander field keeps its value from earlier EXPAND intents, so its cancelled
                // state is checked here as well.
                if (this.cancelled
                        || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Podcast11993_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Podcast11993_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(Podcast11993_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Send broadcast about loading completion.
                    Podcast11993_PlaylistManager.setCurrentPlaylist(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Podcast11993_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Podcast11993_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Podcast11993_PlaylistManager.EXTRA_PLAYLIST_ID,
                            playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (Podcast11993_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is whichever playlist a LOAD or an earlier EXPAND last made current.
                Playlist sourcePlaylist = Podcast11993_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Extract the resource ids of the track arrays from the extra data.
                    // If "SAVE_AFTER_EXPANDING" is true, the expanded playlist is saved
                    // into the named file.
                    int filesResId
                            = intent.getIntExtra(Podcast11993_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId
                            = intent.getIntExtra(Podcast11993_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId
                            = intent.getIntExtra(Podcast11993_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId
                            = intent.getIntExtra(Podcast11993_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Podcast11993_PlaylistManager.EXTRA_FILENAME);

                    // A null filename still passes this test. With the flag set, the save step
                    // then ends in ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(Podcast11993_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (this.playlistExpander != null) {
                                // Every resource-id extra must be supplied. The default of 0 is
                                // not a valid resource id, and getStringArray throws
                                // Resources.NotFoundException for it.
                                String[] trackFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;
                                expander.className = sourcePlaylist.className;
                                playlist = expander
                                        .addTracks(trackFiles, trackTitles, trackDescriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrives during expansion suppresses
                    // the EXPANDED status and its broadcast.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, and does so before it
                        // replaces the source as current.
                        AudioService.onPlaylistExpanded(playlist);

                        // Set playlist in our static variable and broadcast expansion completion.
                        Podcast11993_PlaylistManager.setCurrentPlaylist(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Podcast11993_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Podcast11993_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);

                        // The save overwrites EXPANDED with SAVING, then with SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Podcast11993_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                Playlist playlist = Podcast11993_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(Podcast11993_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (Podcast11993_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast11993_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This runs when the intent arrives, before it is queued, so the flag, the loader
                // state and the expander change while earlier intents are still being handled. The
                // queued CANCEL intent does nothing in onHandleIntent. The flag is never reset, so
                // later intents handled by this instance report cancellation.
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
