/*
 * Binds the shared player screen to Audioplayer_1580231835_e2aa3bf611_PlaylistManager and gives
 * the callbacks made for an item the static steps they run in turn. A finished load reaches
 * onTrackLoaded, which hands showLoadResult three handlers for the item: one fills the fields from
 * track info, one uses the item alone, and one only shows a toast. The first two call
 * clearInfoRequest to stop the loader and updateInfoFields to rebuild infoText, set infoShown, and
 * use resetInfoDialog so that dialog 2 is built again.
 */
package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by Audioplayer_1580231835_e2aa3bf611_PlaylistManager.
 */
public class Audioplayer_1580231835_e2aa3bf611 extends AudioPlayerScreen {
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean infoShown;
    /** Message of the last failed track load. */
    String errorMessage;

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1580231835_e2aa3bf611_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String playlistPrefix() {
        return Audioplayer_1580231835_e2aa3bf611_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1580231835_e2aa3bf611_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1580231835_e2aa3bf611_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Only the id and name are set, so the new playlist starts with no tracks.
     */
    @Override
    void setBasePlaylist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = name;
        Audioplayer_1580231835_e2aa3bf611_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1580231835_e2aa3bf611_LoadCallback(this, item);
    }

    static void onTrackLoaded(Audioplayer_1580231835_e2aa3bf611 screen, AudioItem item, LoadResult result) {
        screen.showLoadResult(result, new Audioplayer_1580231835_e2aa3bf611_InfoCallback(screen, item),
                new Audioplayer_1580231835_e2aa3bf611_ItemInfoRunnable(screen, item),
                new Audioplayer_1580231835_e2aa3bf611_InfoErrorRunnable(screen));
    }

    static void clearInfoRequest(Audioplayer_1580231835_e2aa3bf611 screen) {
        screen.stopTrackLoader();
    }

    static void updateInfoFields(Audioplayer_1580231835_e2aa3bf611 screen) {
        screen.infoText = lines(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoDescription);
    }

    /**
     * This runs before showDialog(2) so the dialog is made anew.
     */
    static void resetInfoDialog(Audioplayer_1580231835_e2aa3bf611 screen) {
        screen.removeDialog(2);
    }
}
