package com.ixvira.mchennyemclyavirgem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Gets one track into AudioCacheService's cache and reads its tags. The cached file is used when
 * the cache has it ready; otherwise the track is downloaded and the loader waits for the cache's
 * broadcast. The tags are read off the main thread, and the result goes to the callback on the
 * main thread.
 */
class TrackLoader {
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onStatus(String message, int code);
    }

    private static final String BROADCAST = "com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixvira.mchennyemclyavirgem.extra.";

    private final Context context;
    private final CacheApi cache;
    private final AudioItem item;
    private final LoadCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean registered;
    /** Set once the cache reported an error for this track; its ERROR broadcast follows. */
    private boolean failed;
    private boolean cancelled;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
                failed |= item.path.equals(intent.getStringExtra(EXTRA + "FILE"))
                        && CacheItem.CacheStatus.ERROR.name().equals(intent.getStringExtra(EXTRA + "STATUS"));
            } else if ((BROADCAST + "ERROR").equals(action)) {
                // The cache's ERROR carries no url, only the message in FILE.
                if (failed) {
                    fail(intent.getStringExtra(EXTRA + "FILE"), -1);
                }
            } else if (item.path.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                unregister();
                readTags(intent.getStringExtra(EXTRA + "TO_PATH"));
            }
        }
    };

    TrackLoader(Context context, CacheApi cache, AudioItem item, LoadCallback callback) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.callback = callback;
    }

    void start() {
        if (cache.isReady(item.path) && new File(cache.getFilePath(item.path)).exists()) {
            readTags(cache.getFilePath(item.path));
            return;
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        registered = true;
        if (!cache.download(item.path)) {
            fail(context.getString(R.string.no_network), -3);
        }
    }

    /** Ends a pending load; its result is dropped. */
    void cancel() {
        cancelled = true;
        unregister();
    }

    private void fail(String message, int code) {
        unregister();
        callback.onStatus(message, code);
        deliver(new LoadResult(null, null));
    }

    private void unregister() {
        if (registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            registered = false;
        }
    }

    private void readTags(final String path) {
        new Thread(() -> deliver(new LoadResult(path, readInfo(path)))).start();
    }

    private void deliver(LoadResult result) {
        mainHandler.post(() -> {
            if (!cancelled) {
                callback.onLoaded(result);
            }
        });
    }

    /** The file's tags, or null when it has none. */
    private static TrackInfo readInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean none = info.title == null && info.artist == null && info.album == null
                    && info.year == null && info.genre == null;
            return none ? null : info;
        } catch (RuntimeException e) {
            // a file the retriever cannot read has no tags to show
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
