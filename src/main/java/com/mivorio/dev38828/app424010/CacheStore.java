package com.mivorio.dev38828.app424010;

/**
 * Looks up cache entries by string key. The listener is told when an item is added.
 */
public interface CacheStore
{


    public abstract int indexOf(String key);

    public abstract CacheItem.CacheState getItem(String key);

    public interface CacheListener
    {

        void onItemAdded(String key, CacheItem.CacheState cacheState);
    }

}
