package com.mivorio.dev38828.app424010;

/**
 * Looks up cache entries by string key. The listener is told when an item's status changes.
 */
public interface CacheStore
{


    public abstract int getSavedPosition(String key);

    public abstract CacheItem.CacheState getStatus(String key);

    public interface CacheListener
    {

        void onStatusChanged(String key, CacheItem.CacheState cacheState);
    }

}
