/*
 * Updates the map AudioCacheService has registered for the file name. When there is none, it reads
 * the file, or starts empty when the file is missing, and then writes the result back on the
 * worker thread.
 */
package com.mivorio.dev38828.app424010;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev38828.app424010.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the open one: the key is marked
 * downloaded at its path and the file saved. Reports SAVED or ERROR with the request's extras.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's foreground notification and runs before super queues the intent, as
        // in the saver.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes from the AUDIO_CACHE_FILENAME extra, not the FILENAME extra the
        // loader and saver read.
        String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.KEY");
        String result = "ERROR";
        // Any other action skips all work and reports ERROR.
        if ("com.mivorio.dev38828.app424010.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts a new map, so the first recorded download creates
                        // the file.
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, intent.getStringExtra("com.mivorio.dev38828.app424010.extra.PATH"));
                map.setPinned(key, true);
                // On a registered map this also notifies its statusListener; the file is written
                // only after all three changes are made.
                map.setStatus(key, CacheState.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev38828.app424010.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
