package com.mivorio.dev38828.app424010;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The audio player service. This part holds the playlist manager's hooks only.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Called on the playlist manager's thread when a saved playlist has been loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called on the playlist manager's thread with the source of a playlist that has been expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
