package com.ixvira.mchennyemclyavirgem;

import android.content.Context;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * SKELETON: to be filled in (playlist issue).
 */
public class Playlist implements Serializable {
    String id;
    String name, title, tag, description, author, artwork, genre, artist, album, category, year,
            image, folder, baseUrl, artworkUrl, cipher, version, salt, iv, timeOfFirstTrack, delay,
            gainStart, gainEnd;
    ArrayList<AudioItem> tracks = new ArrayList<>();

    static class PlaylistLoader {
        enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.IDLE;
        long timestamp;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
        }

        void load(Context context, String fileName) throws IOException {
        }

        Playlist getPlaylist(Context context) {
            return null;
        }

        void save(Context context, String fileName) throws IOException {
        }

        boolean isCancelled() { return state == LoaderState.CANCELLED; }

        boolean isFailed() { return state == LoaderState.FAILED; }

        boolean isLoading() { return state == LoaderState.LOADING; }

        boolean isSaving() { return state == LoaderState.SAVING; }
    }

    static class PlaylistExpander extends Playlist {
        PlaylistExpander(String id, String name) {
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        Playlist build() {
            return null;
        }

        void cancel() {
        }

        boolean isCancelled() { return false; }

        boolean isPending() { return false; }

        boolean isRunning() { return false; }
    }
}
