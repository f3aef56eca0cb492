package com.ixvira.mchennyemclyavirgem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one, as a foreground
 * service: in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its file, else
 * a new one) the url KEY is marked DOWNLOADED at PATH with its flag set, and the file is saved.
 * It answers SAVED, or ERROR, carrying the request's extras back (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);
            if (cacheMap == null)
                cacheMap = getFileStreamPath(cacheName).exists() ? AudioCacheLoader.read(this, cacheName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.setPath(key, intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.PATH"));
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, cacheName, cacheMap);
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.ixvira.mchennyemclyavirgem.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
