/*
 * Drives one MediaPlayer per track for the playlist it holds. onStartCommand turns start intents
 * into play, resume, pause, stop or a playlist step. A PLAY for a playlist not in hand is parked
 * in pendingPlaylistId until onPlaylistLoaded brings it back through the static instance. play
 * releases the old player, marks the track left behind STOPPED, picks the downloaded file or the
 * url and prepares asynchronously. Every state change goes through setState, which mirrors it into
 * the playlist and the cache entry and broadcasts it.
 */
package com.mivorio.dev38828.app424010;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The audio player service. It plays the items of the playlist it is given with MediaPlayer: a
 * downloaded episode from its file in the shared audio cache, anything else from its url.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivorio.dev38828.app424010.audio.action.";
    private static final String EXTRA = "com.mivorio.dev38828.app424010.extra.";
    private static final String BROADCAST = "com.mivorio.dev38828.app424010.broadcast.";
    /**
     * Id of the playback notification; each startForeground reuses it, so the shown notification
     * is replaced rather than added.
     */
    private static final int NOTIFICATION_ID = 11993;

    /** The running instance, for the playlist manager's hooks. */
    private static AudioService instance;

    public int playerType;
    /**
     * -1 until the first play; a PLAY without TRACK_INDEX then starts index 0.
     */
    public int currentIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; seeking, position and duration depend on
     * it.
     */
    private boolean prepared;
    /**
     * True when the current source is the url of a remote or live item rather than a file;
     * setState then reports STREAMING instead of PLAYING.
     */
    private boolean streaming;
    private boolean autoplay = true;
    private boolean active;
    /**
     * Set only when a focus loss paused playback, so regaining focus resumes only a track the user
     * did not pause.
     */
    private boolean pausedByFocusLoss;
    /**
     * Milliseconds to seek to once prepared; onPrepared applies it only when above 0.
     */
    private int seekOnPrepared;
    private String nowPlayingText;
    private AudioFocusHelper focusHelper;
    /**
     * Created while the service is built on the main thread, so posted work runs on the thread the
     * service callbacks use.
     */
    private final Handler handler = new Handler();
    /** A PLAY that waits for the playlist with this id to be loaded or expanded, or null. */
    private String pendingPlaylistId;
    /**
     * The index and seek of the parked PLAY, used when onPlaylistLoaded finds the awaited
     * playlist.
     */
    private int pendingIndex;
    private int pendingSeek;

    // Sends the position once a second while playing.
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                // Reposts itself only while Playing, so pause, stop or release ends the loop
                // without further bookkeeping.
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Called on the playlist manager's thread when a saved playlist has been loaded. A PLAY that
     * waited for this playlist is carried out now.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local so the null check and the post use the same service.
        final AudioService service = instance;
        if (service != null && playlist != null && playlist.id != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread. Another playlist, or a second load of the same one,
                    // does nothing because pendingPlaylistId no longer matches.
                    if (playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingIndex, service.pendingSeek);
                    }
                }
            });
        }
    }

    /**
     * Called on the playlist manager's thread with a playlist that has just been expanded. A PLAY
     * that waited for this playlist is carried out with it, as for a loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            // Without a track, PLAY starts the first one.
            int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", currentIndex), 0);
            // The index above clamps negatives to 0, so with no TRACK_INDEX and currentIndex -1 it
            // is 0; SEEK_TO defaults to 0 ms, the start.
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loading is needed only when both the id and a load intent are given and the id
            // differs from the playlist in hand; otherwise the current playlist is used.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist in hand: have it loaded, then play (onPlaylistLoaded).
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seekTo;
                nowPlayingText = intent.getStringExtra(EXTRA + "TITLE");
                try {
                    // The loaded playlist comes back through onPlaylistLoaded; a second PLAY
                    // before then replaces the parked request.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            } else if (index == currentIndex && prepared && state == PlaybackState.Paused) {
                // Seek only when SEEK_TO was sent, because its default 0 would otherwise rewind
                // the paused track.
                if (intent.hasExtra(EXTRA + "SEEK_TO")) {
                    seekTo(seekTo);
                }
                resume();
            } else {
                play(index, seekTo);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction()) || action.equals(getPreviousAction())) {
            if (playlist != null) {
                // The playlist moves its own current index; play or stop then follows whatever
                // index it reports.
                if (action.equals(getNextAction())) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                playOrStop(playlist.getCurrentIndex());
            }
        }
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        focusHelper.abandonFocus();
        // Drops pending position updates and parked playlist callbacks so none of them run on a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        // Cleared only while it still points here, so a newer instance keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Starts the playlist's item at index from seekTo ms. An index without an item stops.
     */
    void play(int index, int seekTo) {
        // Without a playlist or without an item at index the service stops, which also ends the
        // service.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The old player goes first, so its callbacks and position updates stop before the new
        // track is set up.
        release();
        playlist.setCurrentIndex(index);
        // The same index with a different item still counts as a change, as when the playlist was
        // replaced.
        boolean trackChanged = index != currentIndex || !item.isSameAs(currentItem);
        // The map may not be registered; then cache states are skipped and the url is played.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The item left behind no longer plays: its playing, streaming or paused state becomes STOPPED.
        if (trackChanged && cache != null && currentItem.url != null) {
            // Must run before currentItem is replaced below, since it works on the old item's url.
            CacheItem.CacheState left = cache.getStatus(currentItem.url);
            if (left == CacheItem.CacheState.PLAYING || left == CacheItem.CacheState.STREAMING || left == CacheItem.CacheState.PAUSED) {
                cache.setStatus(currentItem.url, CacheItem.CacheState.STOPPED);
            }
        }
        // currentItem is set before any setState call, so the cache update and the STATE_CHANGED
        // broadcast describe the new track.
        currentIndex = index;
        currentItem = item;
        nowPlayingText = item.title;
        seekOnPrepared = seekTo;
        String source = item.url;
        // The file is used only when the cache marks it downloaded and it still exists on disk;
        // otherwise playback uses the url.
        if (cache != null && cache.isCached(item.url) && new File(cache.getFilePath(item.url)).exists()) {
            source = cache.getFilePath(item.url);
        }
        // An asset or local item never counts as streaming, even when played from its url.
        streaming = source.equals(item.url) && item.isRemote();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing leaves the cache state alone; it changes once onPrepared resumes or pauses.
        setState(PlaybackState.Preparing);
        if (trackChanged) {
            Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            send(intent);
        }
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        try {
            player.setDataSource(source);
            // Preparation ends in onPrepared or in onError, delivered on the main thread where
            // this player was created.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // setDataSource can also throw unchecked exceptions such as IllegalArgumentException;
            // every failure ends in a stopped player and an error broadcast.
            release();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_error_unable_to_play, item.title));
        }
    }

    private void playOrStop(int index) {
        // Used after next, previous and completion; an index the playlist rejects stops playback.
        if (playlist != null && playlist.isValidIndex(index)) {
            play(index, 0);
        } else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek from play or from an early seekTo is applied before playback starts.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        if (autoplay) {
            resume();
        }
        // Without autoplay, or without audio focus, the track waits paused.
        if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Plays only with audio focus; when focus is refused the state is left as it was.
        if (player != null && prepared && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            // Full volume in case an earlier focus loss ducked the track.
            player.setVolume(1f, 1f);
            player.start();
            pausedByFocusLoss = false;
            setState(PlaybackState.Playing);
            // Called on every resume, so the notification title follows the current track.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Removing first keeps a single update loop when resume runs twice.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The updater stops along with Playing, so this last position tells listeners where
            // playback halted.
            broadcastPosition(getPosition());
        }
    }

    void stop() {
        release();
        focusHelper.abandonFocus();
        setState(PlaybackState.Stopped);
        // stopSelf ends the service; onDestroy then calls release again, which finds no player and
        // only resets prepared.
        stopForeground(true);
        stopSelf();
    }

    /**
     * At the end of a track the playlist's repeat mode picks the next one; past the end it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            playOrStop(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_error_unable_to_play, currentItem.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    @Override
    public void onGainFocus() {
        if (player != null) {
            player.setVolume(1f, 1f);
        }
        // A track the user paused stays paused.
        if (pausedByFocusLoss) {
            resume();
        }
    }

    /**
     * A loss that allows ducking lowers the volume; any other loss pauses.
     */
    @Override
    public void onLoseFocus(boolean canDuck) {
        if (player != null && state == PlaybackState.Playing) {
            if (canDuck) {
                player.setVolume(0.2f, 0.2f);
            } else {
                pause();
                // Only this path sets the flag and resume clears it, so a later pause by the user
                // is not undone when focus returns.
                pausedByFocusLoss = true;
            }
        }
    }

    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // With prepared false, position reads -1 and duration 0 until the next track is prepared.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The current item's cache state follows the player, as the podcast list's sync does.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Preparing is skipped, so the cache keeps its previous state until the track plays or
        // pauses. Example: a remote track that starts playing from its url is recorded as
        // STREAMING, and the same track played from its file as PLAYING.
        if (cache != null && currentItem.url != null && newState != PlaybackState.Preparing) {
            cache.setStatus(currentItem.url, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // The current item goes with every state change, so receivers need not ask the service
        // which track it is.
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        send(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // The FILE extra carries the track's url, so receivers can tell which track the position
        // belongs to.
        intent.putExtra(EXTRA + "FILE", currentItem.url);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // The notification while playing opens the podcast page as it is.
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset it, so this runs on every
            // resume.
            manager.createNotificationChannel(new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent().setClassName(this, "com.mivorio.dev38828.app424010.Podcast11993");
        intent.putExtra("fromNotification", true);
        // SINGLE_TOP keeps an instance already on top from being started again.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the current state at once rather than waiting for the next
            // change.
            playlist.playbackState = state;
        }
    }

    /** A screen shows this service's playlist. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether a prepared track starts playing at once (the default) or waits paused. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, 0 when no track is prepared. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public void seekTo(int millis) {
        if (player != null && prepared) {
            player.seekTo(millis);
            // The player may still report the old position.
            broadcastPosition(millis);
        } else {
            // Before preparation the seek is kept for onPrepared, which applies it only when above
            // 0.
            seekOnPrepared = millis;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The current track comes from its url, not from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isLocal() {
        // The inverse of isStreaming, so it is also true before any track has played.
        return !streaming;
    }

    /** Never null: AudioItem.empty() before the first track. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasNowPlaying() {
        // The title is kept after stop, but a stopped service reports no now-playing text.
        return state != PlaybackState.Stopped && nowPlayingText != null;
    }

    /** The playing track's title, or the no_track text. */
    public String getNowPlayingText() {
        return hasNowPlaying() ? nowPlayingText : getString(R.string.no_track);
    }

    public String getPlayAction() {
        // onStartCommand compares against these same strings, so start intents must use the values
        // these getters return.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
