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

    static void onTrackLoaded(Audioplayer_1580231919_e873292e6d a, AudioItem item, LoadResult result) {
        a.showLoadResult(result, new AudioItemInfoCallback(a, item), new AudioItemRunnable(a, item),
                new UnableToGetInfoRunnable(a));
    }

    static void clearInfoRequest(Audioplayer_1580231919_e873292e6d a) {
        a.stopTrackLoader();
    }

    static void updateInfoFields(Audioplayer_1580231919_e873292e6d a) {
        a.infoText = lines(a.infoName, a.infoTitle, a.infoArtist, a.infoAlbum, a.infoComment, a.infoLocation);
    }

    static void resetInfoDialog(Audioplayer_1580231919_e873292e6d a) {
        a.removeDialog(2);
    }
}
