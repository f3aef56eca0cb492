package com.ixvira.mchennyemclyavirgem;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME into the file of that name in
 * the app's private files, as a foreground service, and answers SAVED, or ERROR when there is no
 * such map or the file cannot be written, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /**
     * Holds the map's lock while it is written, so the main thread does not change it meanwhile.
     */
    static void write(Context context, String cacheName, AudioCacheMap cacheMap) throws IOException {
        synchronized (cacheMap) {
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(cacheName, Context.MODE_PRIVATE))) {
                out.writeObject(cacheMap);
            }
        }
    }

    /**
     * Each startForegroundService owes Android a startForeground. The id is the service's own,
     * apart from AudioCacheService's download notification.
     */
    static void showForegroundNotification(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, cacheName, cacheMap);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent answer = new Intent("com.ixvira.mchennyemclyavirgem.AudioCacheSaver.broadcast." + result);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME", cacheName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
