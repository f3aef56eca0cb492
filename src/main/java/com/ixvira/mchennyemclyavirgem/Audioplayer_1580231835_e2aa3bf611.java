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

    @Override
    void setBasePlaylist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = name;
        Audioplayer_1580231835_e2aa3bf611_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1580231835_e2aa3bf611$16(this, item);
    }

    static void access$3300(Audioplayer_1580231835_e2aa3bf611 a, AudioItem item, LoadResult result) {
        a.showLoadResult(result, new Audioplayer_1580231835_e2aa3bf611$17(a, item), new Audioplayer_1580231835_e2aa3bf611$18(a, item),
                new Audioplayer_1580231835_e2aa3bf611$19(a));
    }

    static void access$5300(Audioplayer_1580231835_e2aa3bf611 a) {
        a.stopTrackLoader();
    }

    static void access$5100(Audioplayer_1580231835_e2aa3bf611 a) {
        a.infoText = lines(a.infoTitle, a.infoArtist, a.infoAlbum, a.infoGenre, a.infoComment, a.infoDescription);
    }

    static void access$5500(Audioplayer_1580231835_e2aa3bf611 a) {
        a.removeDialog(2);
    }
}
