/*
 * Connects a TrackLoader load for one AudioItem to the activity. onLoaded passes that item
 * together with its LoadResult to handleLoadResult, and onStatus may store the error text in the
 * activity's infoLoadError field.
 */
package com.ixvira.mchennyemclyavirgem;

/**
 * Asynchronous info loading callback
 */
final class AudioPlayerActivityLoadCallback implements TrackLoader.LoadCallback {

    final AudioPlayerActivity audio;
    final AudioItem item;

    AudioPlayerActivityLoadCallback(AudioPlayerActivity outer, AudioItem item) {
        this.audio = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        audio.handleLoadResult(item, loadResult);
    }

    @Override
    public final void onStatus(String error, int status) {
        // only the messages for status codes -3 and -1 are remembered
        if (status == -3 || status == -1) {
            audio.infoLoadError = error;
        }
    }
}
