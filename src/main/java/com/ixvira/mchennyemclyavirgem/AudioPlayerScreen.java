package com.ixvira.mchennyemclyavirgem;

import android.app.Activity;
import android.content.Intent;

/**
 * SKELETON: to be filled in (screens issue). What the eight audio player screens do alike.
 */
abstract class AudioPlayerScreen extends Activity {
    /** Text of the info dialog (2), built by each screen from its info fields. */
    String infoText = "";

    abstract Intent loadIntent(String fileName);

    abstract String playlistPrefix();

    abstract Class<?> playlistManager();

    abstract Playlist currentPlaylist();

    abstract void setBasePlaylist(String id, String name);

    abstract TrackLoader.LoadCallback loadCallback(AudioItem item);

    final void showLoadResult(LoadResult result, InfoCallback info, Runnable itemOnly, Runnable error) {
    }

    final void stopTrackLoader() {
    }

    static String lines(String... texts) {
        return "";
    }
}
