package com.ixvira.mchennyemclyavirgem;

/**
 * What a TrackLoader found for one track: the cached file, and its tags when it has any. A
 * result without a file is a failed one.
 */
public class LoadResult {
    final String path;
    final TrackInfo info;

    LoadResult(String path, TrackInfo info) {
        this.path = path;
        this.info = info;
    }

    boolean isFailed() {
        return path == null;
    }
}
