package com.ixvira.mchennyemclyavirgem;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: to be filled in (cache issue).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
