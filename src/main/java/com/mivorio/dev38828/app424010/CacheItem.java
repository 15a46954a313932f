/*
 * Holds the cache and playback status of one track; CacheState pairs each status with a string
 * resource, so rows can show it in the user's language.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the track's url.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Reads the label through the given context, so it follows that context's locale.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /** The cache key: the url of the track. */
    public String key;
    /** Where the downloaded file is, or null. */
    public String path;
    /** The file is downloaded and kept (pinned). */
    public boolean downloaded;
    /**
     * New items start in NONE, for which EpisodeAdapter shows no label.
     */
    public CacheState state = CacheState.NONE;
    /** Saved playback position in ms, -1 when none. */
    public int position = -1;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * Copies field by field; every field is a primitive, an enum or a string, so changing the
     * copy's fields never changes this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(key);
        item.path = path;
        item.downloaded = downloaded;
        item.state = state;
        item.position = position;
        return item;
    }
}
