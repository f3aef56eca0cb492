package com.ixvira.mchennyemclyavirgem;

import java.io.Serializable;

/**
 * SKELETON: to be filled in (cache issue).
 */
public class AudioCacheMap implements Serializable {
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    transient DeleteListener deleteListener;
    transient CacheApi.StatusListener statusListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void merge(AudioCacheMap other) { }
    boolean hasItem(String key) { return false; }
    void setStatus(String key, CacheItem.CacheStatus status) { }
    void setFlag(String key, boolean flag) { }
    void setSize(String key, int size) { }
    void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) { }
    boolean isReady(String key) { return false; }
    String getFilePath(String key) { return ""; }
    String getDirectory() { return ""; }
    String createFilePath(String key) { return ""; }
    void setPath(String key, String path) { }
    CacheItem.CacheStatus getStatus(String key) { return null; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    String getFileName(String key) { return ""; }
}
