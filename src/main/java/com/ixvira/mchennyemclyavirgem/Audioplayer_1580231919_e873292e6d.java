/*
 * Binds the shared player screen to Audioplayer_1580231919_e873292e6d_PlaylistManager, whose
 * newLoadIntent builds the load intent. Load results go through onTrackLoaded to showLoadResult
 * with an AudioItemInfoCallback, an AudioItemRunnable and an UnableToGetInfoRunnable made for the
 * screen and item. clearInfoRequest stops the track loader, updateInfoFields rebuilds infoText
 * from the six info fields, and resetInfoDialog removes dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by Audioplayer_1580231919_e873292e6d_PlaylistManager.
 */
public class Audioplayer_1580231919_e873292e6d extends AudioPlayerScreen {
    String infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoLocation;
    boolean infoReady;
    /** Message of the last failed track load. */
    String loadStatusMessage;

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1580231919_e873292e6d_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    String playlistPrefix() {
        return Audioplayer_1580231919_e873292e6d_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1580231919_e873292e6d_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1580231919_e873292e6d_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The name is kept in the playlist's tag field, and the new playlist has no tracks.
     */
    @Override
    void setBasePlaylist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.tag = name;
        Audioplayer_1580231919_e873292e6d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new AudioItemLoadCallback(this, item);
    }

    static void onTrackLoaded(Audioplayer_1580231919_e873292e6d screen, AudioItem item, LoadResult result) {
        screen.showLoadResult(result, new AudioItemInfoCallback(screen, item), new AudioItemRunnable(screen, item),
                new UnableToGetInfoRunnable(screen));
    }

    static void clearInfoRequest(Audioplayer_1580231919_e873292e6d screen) {
        screen.stopTrackLoader();
    }

    /**
     * Unlike the other screens, infoName comes first and infoLocation last, so the lines of
     * infoText follow that order.
     */
    static void updateInfoFields(Audioplayer_1580231919_e873292e6d screen) {
        screen.infoText = lines(screen.infoName, screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoComment, screen.infoLocation);
    }

    static void resetInfoDialog(Audioplayer_1580231919_e873292e6d screen) {
        screen.removeDialog(2);
    }
}
