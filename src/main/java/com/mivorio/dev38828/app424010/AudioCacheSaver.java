/*
 * Persists a registered cache map on an IntentService worker thread. onStartCommand first puts the
 * service in the foreground. onHandleIntent then looks the map up by file name in
 * AudioCacheService, writes it and broadcasts the result as an action suffix.
 */
package com.mivorio.dev38828.app424010;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that file in the app's files
 * and reports SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache file service in the foreground, on AudioCacheService's channel.
     */
    static void startForeground(Service service) {
        // Every cache file service that calls this helper uses the same notification id, so they
        // share one foreground notification.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so the service is already in the foreground when
        // onHandleIntent starts.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // With no map registered under the name, nothing is written and ERROR is reported.
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev38828.app424010.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and updater, only the file name goes back, not the request's other
        // extras.
        broadcast.putExtra("com.mivorio.dev38828.app424010.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
