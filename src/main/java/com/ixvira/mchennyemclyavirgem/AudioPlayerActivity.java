/*
 * Ties the shared player screen to Audioplayer_1580231623_e3eaafd2d1_PlaylistManager and fills its
 * track info dialog. A track's result comes back through AudioPlayerActivityLoadCallback to
 * handleLoadResult, and the handler chosen there stops loading, fills the info fields, joins them
 * into infoText and shows dialog 2 again.
 */
package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by Audioplayer_1580231623_e3eaafd2d1_PlaylistManager.
 */
public class AudioPlayerActivity extends AudioPlayerScreen {
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    boolean infoDialogShown;
    /** Message of the last failed track load. */
    String infoLoadError;

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1580231623_e3eaafd2d1_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String playlistPrefix() {
        return Audioplayer_1580231623_e3eaafd2d1_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1580231623_e3eaafd2d1_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1580231623_e3eaafd2d1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(String id, String name) {
        // Only id and title are set, and expandPlaylist makes this the current playlist before it
        // asks for the expansion.
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.title = name;
        Audioplayer_1580231623_e3eaafd2d1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new AudioPlayerActivityLoadCallback(this, item);
    }

    void handleLoadResult(AudioItem item, LoadResult result) {
        // A failed result runs the error runnable, a result with info goes to the info callback,
        // and any other runs the item runnable.
        showLoadResult(result, new AudioPlayerActivityInfoCallback(this, item),
                new AudioPlayerActivityItemInfoRunnable(this, item), new AudioPlayerActivityInfoErrorRunnable(this));
    }

    void stopInfoLoading() {
        stopTrackLoader();
    }

    void updateInfoTexts() {
        infoText = lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    void prepareInfoDialog() {
        // Drops the cached dialog 2, so the next showDialog(2) builds it again from the current
        // infoText.
        removeDialog(2);
    }
}
