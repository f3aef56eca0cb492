package com.ixvira.mchennyemclyavirgem;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: url -> CacheItem, at most capacity items. Adding one more
 * drops the least recently used item and deletes its downloaded file, which deleteListener hears
 * of. Every status change goes to statusListener. The map is saved and loaded whole by Java
 * serialization (the listeners are left out). Its methods are synchronized on the map, as
 * AudioCacheSaver.write is, because the saver and the updater work on it off the main thread.
 */
public class AudioCacheMap implements Serializable {
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * The folder for cached files, set by AudioCacheService.onCreate.
     */
    static String directory;

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    transient DeleteListener deleteListener;
    transient CacheApi.StatusListener statusListener;
    private final int capacity;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The item for the key, added if the map has none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : put(key, new CacheItem());
    }

    /**
     * Past the capacity, the least recently used item is dropped and its downloaded file deleted.
     */
    private CacheItem put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            if (dropped.getValue().flag) {
                String path = dropped.getValue().path;
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(dropped.getKey(), path, deleted);
            }
        }
        return item;
    }

    /**
     * The other map's items replace this map's items under the same keys.
     */
    synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    synchronized boolean hasItem(String key) { return items.containsKey(key); }

    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setFlag(String key, boolean flag) { item(key).flag = flag; }

    synchronized void setSize(String key, int size) { item(key).size = size; }

    synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Whether the url's file has been downloaded and is still there: DOWNLOADED or READY with the
     * flag set (a deleted file leaves the item READY with the flag cleared).
     */
    synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag
                && (item.status == CacheItem.CacheStatus.DOWNLOADED || item.status == CacheItem.CacheStatus.READY);
    }

    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    String getDirectory() { return directory; }

    /**
     * A file in the directory named after the url: its hash, then its last part with any
     * character a file name should not hold made '_'.
     */
    String createFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    synchronized void setPath(String key, String path) { item(key).path = path; }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.status;
    }

    /**
     * null if the map has no item for the key.
     */
    synchronized CacheItem getItem(String key) { return items.get(key); }

    String getFileName(String key) { return new File(getFilePath(key)).getName(); }
}
