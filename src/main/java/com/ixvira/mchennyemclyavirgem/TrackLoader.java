package com.ixvira.mchennyemclyavirgem;

import android.content.Context;

/**
 * SKELETON: to be filled in (screens issue).
 */
class TrackLoader {
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onStatus(String message, int code);
    }

    TrackLoader(Context context, CacheApi cache, AudioItem item, LoadCallback callback) { }

    void start() { }

    void cancel() { }
}
