package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by Audioplayer_1580231211_38f104e3f2_PlaylistManager.
 */
public class Audioplayer_1580231211_38f104e3f2 extends AudioPlayerScreen {
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean trackInfoReady;
    /** Message of the last failed track load. */
    String failedFilename;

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
        playlist.name = name;
        Audioplayer_1580231211_38f104e3f2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new PlaylistLoadCallback(this, item);
    }

    static void access$3300(Audioplayer_1580231211_38f104e3f2 a, AudioItem item, LoadResult result) {
        a.showLoadResult(result, new PlaylistInfoCallback(a, item), new ShowTrackRunnable(a, item),
                new UnableToGetInfoRunnable(a));
    }

    static void access$5300(Audioplayer_1580231211_38f104e3f2 a) {
        a.stopTrackLoader();
    }

    static void access$5100(Audioplayer_1580231211_38f104e3f2 a) {
        a.infoText = lines(a.infoTitle, a.infoArtist, a.infoAlbum, a.infoGenre, a.infoComment, a.infoDescription);
    }

    static void access$5500(Audioplayer_1580231211_38f104e3f2 a) {
        a.removeDialog(2);
    }
}
