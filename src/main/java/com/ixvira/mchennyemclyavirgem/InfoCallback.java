package com.ixvira.mchennyemclyavirgem;

/**
 * Receives the tags of a loaded track.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
