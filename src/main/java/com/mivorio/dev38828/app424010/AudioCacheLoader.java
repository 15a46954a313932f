/*
 * Loads a saved audio cache file on the service's worker thread. AudioCacheMap.read parses the
 * file and AudioCacheService.putCache registers the map under that file name. A local broadcast
 * whose action ends in the result then tells listeners the outcome.
 */
package com.mivorio.dev38828.app424010;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a map, registers it with AudioCacheService and
 * reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            AudioCacheService.putCache(filename, map);
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is a
            // subclass, so a missing file reports FILE_NOT_FOUND and no map is registered.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev38828.app424010.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request, including the file name, go along so receivers can match the
        // reply to their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
