package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by Audioplayer_1580231351_30e37876f1_PlaylistManager.
 */
public class Audioplayer_1580231351_30e37876f1 extends AudioPlayerScreen {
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
        playlist.name = name;
        Audioplayer_1580231351_30e37876f1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new Audioplayer_1580231351_30e37876f1$16(this, item);
    }

    static void access$3300(Audioplayer_1580231351_30e37876f1 a, AudioItem item, LoadResult result) {
        a.showLoadResult(result, new Audioplayer_1580231351_30e37876f1$17(a, item), new Audioplayer_1580231351_30e37876f1$18(a, item),
                new Audioplayer_1580231351_30e37876f1$19(a));
    }

    static void access$5300(Audioplayer_1580231351_30e37876f1 a) {
        a.stopTrackLoader();
    }

    static void access$5100(Audioplayer_1580231351_30e37876f1 a) {
        a.infoText = lines(a.infoItemTitle, a.infoTitle, a.infoArtist, a.infoAlbum, a.infoExtra, a.infoDescription);
    }

    static void access$5500(Audioplayer_1580231351_30e37876f1 a) {
        a.removeDialog(2);
    }
}
