/*
 * Ties the shared player screen to Audioplayer_1580231211_38f104e3f2_PlaylistManager and builds
 * its info dialog text. Its helpers are static and take the screen as an argument. onTrackLoaded
 * hands showLoadResult one handler per outcome, clearInfoRequest stops the loader,
 * updateInfoFields rebuilds infoText, and resetInfoDialog drops the cached dialog 2.
 */
package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by Audioplayer_1580231211_38f104e3f2_PlaylistManager.
 */
public class Audioplayer_1580231211_38f104e3f2 extends AudioPlayerScreen {
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean trackInfoReady;
    /** Message of the last failed track load. */
    String errorMessage;

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1580231211_38f104e3f2_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String playlistPrefix() {
        return Audioplayer_1580231211_38f104e3f2_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1580231211_38f104e3f2_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1580231211_38f104e3f2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        // Here the playlist's name, not its title, carries the screen's title, and expandPlaylist
        // makes this playlist current before it requests the expansion.
        playlist.name = name;
        Audioplayer_1580231211_38f104e3f2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new PlaylistLoadCallback(this, item);
    }

    static void onTrackLoaded(Audioplayer_1580231211_38f104e3f2 screen, AudioItem item, LoadResult result) {
        // A failed result runs UnableToGetInfoRunnable, non-null info goes to
        // PlaylistInfoCallback, and missing info runs ShowTrackRunnable.
        screen.showLoadResult(result, new PlaylistInfoCallback(screen, item), new ShowTrackRunnable(screen, item),
                new UnableToGetInfoRunnable(screen));
    }

    static void clearInfoRequest(Audioplayer_1580231211_38f104e3f2 screen) {
        screen.stopTrackLoader();
    }

    static void updateInfoFields(Audioplayer_1580231211_38f104e3f2 screen) {
        // For example, infoTitle "A" and infoGenre "Rock" with every other field empty or null
        // give "A\nRock".
        screen.infoText = lines(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoDescription);
    }

    static void resetInfoDialog(Audioplayer_1580231211_38f104e3f2 screen) {
        // Without this, showDialog(2) would reuse the dialog that was built with the old infoText.
        screen.removeDialog(2);
    }
}
