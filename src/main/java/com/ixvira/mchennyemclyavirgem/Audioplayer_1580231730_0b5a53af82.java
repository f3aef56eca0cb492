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

    @Override
    void setBasePlaylist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.title = name;
        Audioplayer_1580231730_0b5a53af82_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1580231730_0b5a53af82$16(this, item);
    }

    static void access$3300(Audioplayer_1580231730_0b5a53af82 a, AudioItem item, LoadResult result) {
        a.showLoadResult(result, new Audioplayer_1580231730_0b5a53af82$17(a, item), new Audioplayer_1580231730_0b5a53af82$18(a, item),
                new Audioplayer_1580231730_0b5a53af82$19(a));
    }

    static void access$5300(Audioplayer_1580231730_0b5a53af82 a) {
        a.stopTrackLoader();
    }

    static void access$5100(Audioplayer_1580231730_0b5a53af82 a) {
        a.infoText = lines(a.infoTitle, a.infoArtist, a.infoAlbum, a.infoGenre, a.infoComment, a.infoDescription);
    }

    static void access$5500(Audioplayer_1580231730_0b5a53af82 a) {
        a.removeDialog(2);
    }
}
