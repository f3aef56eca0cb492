package com.ixvira.mchennyemclyavirgem;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file named by FILENAME from the app's private files, registers its map with
 * AudioCacheService under that name and answers LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Each answer carries the request's extras back, so
 * MERGE_AND_DELETE too.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    static AudioCacheMap read(Context context, String cacheName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(cacheName))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(cacheName, read(this, cacheName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.ixvira.mchennyemclyavirgem.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
