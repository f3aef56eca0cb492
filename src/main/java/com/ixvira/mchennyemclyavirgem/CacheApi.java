package com.ixvira.mchennyemclyavirgem;

/**
 * What the screens ask of AudioCacheService once bound.
 */
public interface CacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setCurrentFile(String cacheName);

    boolean download(String from);

    boolean isReady(String key);

    String getFilePath(String key);
}
