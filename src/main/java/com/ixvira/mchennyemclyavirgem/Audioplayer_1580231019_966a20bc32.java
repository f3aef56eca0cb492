/*
 * Ties the shared player screen to Audioplayer_1580231019_966a20bc32_PlaylistManager and builds
 * its info dialog text from the review fields. A track's LoadResult reaches onTrackLoaded, which
 * gives showLoadResult one handler for each outcome. setReviewStrings rebuilds infoText, and
 * updateTrackDialog drops the cached dialog 2 so it is built again from that text.
 */
package com.ixvira.mchennyemclyavirgem;

import android.content.Intent;

/**
 * Audio player screen whose playlist is kept by Audioplayer_1580231019_966a20bc32_PlaylistManager.
 */
public class Audioplayer_1580231019_966a20bc32 extends AudioPlayerScreen {
    String reviewTitle, reviewArtist, reviewAlbum, reviewGenre, reviewComment, reviewSource;
    boolean reviewReady;
    /** Message of the last failed track load. */
    String lastErrorMessage;

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1580231019_966a20bc32_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String playlistPrefix() {
        return Audioplayer_1580231019_966a20bc32_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManager() {
        return Audioplayer_1580231019_966a20bc32_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1580231019_966a20bc32_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(String id, String name) {
        // Only id and title are set, and expandPlaylist makes this the current playlist before it
        // asks for the expansion.
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.title = name;
        Audioplayer_1580231019_966a20bc32_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadCallback loadCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    void onTrackLoaded(AudioItem item, LoadResult result) {
        // A failed result runs TrackInfoErrorRunnable, a result with info goes to
        // TrackInfoCallback, and any other runs TrackDialogRunnable.
        showLoadResult(result, new TrackInfoCallback(this, item), new TrackDialogRunnable(this, item),
                new TrackInfoErrorRunnable(this));
    }

    void showReviewDialog() {
        // Only cancels and forgets the running track loader, if there is one.
        stopTrackLoader();
    }

    void setReviewStrings() {
        // Null or empty fields are skipped, so a title and a genre alone give "title\ngenre".
        infoText = lines(reviewTitle, reviewArtist, reviewAlbum, reviewGenre, reviewComment, reviewSource);
    }

    void updateTrackDialog() {
        removeDialog(2);
    }
}
