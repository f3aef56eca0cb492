package com.ixvira.mchennyemclyavirgem;

/**
 * Told of each playlist that a PlaylistManager loads or expands. Nothing in the app plays audio
 * yet, so it only keeps the playlist it was handed last.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
