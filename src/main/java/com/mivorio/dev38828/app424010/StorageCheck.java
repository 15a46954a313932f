/*
 * Both checks read the external storage state; hasEnoughSpace also needs 50 MiB (52,428,800 bytes)
 * usable there.
 */
package com.mivorio.dev38828.app424010;

import android.os.Environment;

/**
 * Whether the shared storage that holds downloaded audio can be used.
 */
public class StorageCheck {
    /**
     * Long arithmetic keeps the product exact.
     */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Available, with room for at least one more episode.
     */
    public static boolean hasEnoughSpace() {
        return isAvailable() && Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES;
    }
}
