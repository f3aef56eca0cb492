/*
 * Ties the shared player screen to PlaylistManager, which supplies the load intent, action prefix,
 * manager class and current playlist. A load result goes to showLoadResult with three handlers
 * made for the item, and updateDisplay joins the six info fields into infoText.
 */
package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by PlaylistManager.
 */
public class Audioplayer_1580231441_6e9bdb248f extends AudioPlayerScreen {
    String title, artist, album, year, genre, path;
    boolean infoReady;
    /** Message of the last failed track load. */
    String errorMessage;

    @Override
    Intent loadIntent(String fileName) {
        return PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String playlistPrefix() {
        return PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManager() {
        return PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Replaces the current playlist with a new one that has only this id and name, so no tracks
     * are carried over.
     */
    @Override
    void setBasePlaylist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = name;
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    void handleLoadResult(AudioItem item, LoadResult result) {
        showLoadResult(result, new TrackInfoListener(this, item), new ShowTrackInfoTask(this, item),
                new TrackInfoErrorTask(this));
    }

    void dismissProgress() {
        stopTrackLoader();
    }

    /**
     * The field order here sets the line order in infoText.
     */
    void updateDisplay() {
        infoText = lines(title, artist, album, year, genre, path);
    }

    void refreshPlayer() {
        removeDialog(2);
    }
}
