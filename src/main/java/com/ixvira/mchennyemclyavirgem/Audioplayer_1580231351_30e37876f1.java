/*
 * Ties the shared player screen to Audioplayer_1580231351_30e37876f1_PlaylistManager and builds
 * its info dialog text. Its helpers are static and take the screen as an argument. onTrackLoaded
 * hands showLoadResult one handler per outcome, clearInfoRequest stops the loader,
 * updateInfoFields rebuilds infoText, and resetInfoDialog drops the cached dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by Audioplayer_1580231351_30e37876f1_PlaylistManager.
 */
public class Audioplayer_1580231351_30e37876f1 extends AudioPlayerScreen {
    /**
     * updateInfoFields joins these in this order, so infoItemTitle comes before infoTitle in the
     * dialog, and a null or empty field leaves no line.
     */
    String infoItemTitle, infoTitle, infoArtist, infoAlbum, infoExtra, infoDescription;
    boolean infoDialogShown;
    /** Message of the last failed track load. */
    String trackError;

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1580231351_30e37876f1_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String playlistPrefix() {
        return Audioplayer_1580231351_30e37876f1_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1580231351_30e37876f1_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1580231351_30e37876f1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        // Only id and name are set, and this playlist becomes current before the expansion request
        // fills its tracks.
        playlist.name = name;
        Audioplayer_1580231351_30e37876f1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1580231351_30e37876f1_LoadCallback(this, item);
    }

    static void onTrackLoaded(Audioplayer_1580231351_30e37876f1 screen, AudioItem item, LoadResult result) {
        // A failed result runs the error runnable, non-null info goes to the info callback, and
        // missing info runs the item runnable.
        screen.showLoadResult(result, new Audioplayer_1580231351_30e37876f1_InfoCallback(screen, item),
                new Audioplayer_1580231351_30e37876f1_ItemInfoRunnable(screen, item),
                new Audioplayer_1580231351_30e37876f1_InfoErrorRunnable(screen));
    }

    static void clearInfoRequest(Audioplayer_1580231351_30e37876f1 screen) {
        // Cancels the running track loader and forgets it, and does nothing if no loader is
        // running.
        screen.stopTrackLoader();
    }

    static void updateInfoFields(Audioplayer_1580231351_30e37876f1 screen) {
        screen.infoText = lines(screen.infoItemTitle, screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoExtra, screen.infoDescription);
    }

    static void resetInfoDialog(Audioplayer_1580231351_30e37876f1 screen) {
        // The next showDialog(2) then builds the dialog again from the current infoText instead of
        // reusing the old one.
        screen.removeDialog(2);
    }
}
