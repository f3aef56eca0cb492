/*
 * Ties the shared player screen to Audioplayer_1580231730_0b5a53af82_PlaylistManager and holds the
 * static steps its callbacks share. The callback from loadCallback passes each result to
 * onTrackLoaded, which gives showLoadResult an info callback, an item-only fallback and an error
 * toast, all bound to that item. The first two stop the track loader with clearInfoRequest, fill
 * the six info fields, rebuild infoText with updateInfoFields, set trackInfoLoaded, and remove
 * dialog 2 before showing it.
 */
package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by Audioplayer_1580231730_0b5a53af82_PlaylistManager.
 */
public class Audioplayer_1580231730_0b5a53af82 extends AudioPlayerScreen {
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean trackInfoLoaded;
    /** Message of the last failed track load. */
    String errorMessage;

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1580231730_0b5a53af82_PlaylistManager.loadIntent(this, fileName);
    }

    @Override
    String playlistPrefix() {
        return Audioplayer_1580231730_0b5a53af82_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1580231730_0b5a53af82_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1580231730_0b5a53af82_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The name goes into the playlist's title field rather than name, and the new playlist starts
     * with an empty track list.
     */
    @Override
    void setBasePlaylist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.title = name;
        Audioplayer_1580231730_0b5a53af82_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1580231730_0b5a53af82_LoadCallback(this, item);
    }

    static void onTrackLoaded(Audioplayer_1580231730_0b5a53af82 screen, AudioItem item, LoadResult result) {
        screen.showLoadResult(result, new Audioplayer_1580231730_0b5a53af82_InfoCallback(screen, item),
                new Audioplayer_1580231730_0b5a53af82_ItemInfoRunnable(screen, item),
                new Audioplayer_1580231730_0b5a53af82_InfoErrorRunnable(screen));
    }

    static void clearInfoRequest(Audioplayer_1580231730_0b5a53af82 screen) {
        screen.stopTrackLoader();
    }

    /**
     * The field order here sets the line order in infoText.
     */
    static void updateInfoFields(Audioplayer_1580231730_0b5a53af82 screen) {
        screen.infoText = lines(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoDescription);
    }

    /**
     * Removing dialog 2 first means the next showDialog(2) creates it afresh instead of reusing
     * the earlier instance.
     */
    static void resetInfoDialog(Audioplayer_1580231730_0b5a53af82 screen) {
        screen.removeDialog(2);
    }
}
