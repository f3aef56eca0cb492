package com.ixvira.mchennyemclyavirgem;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, the metadata fields that the PlaylistManagers carry from one playlist to the
 * next (kept as they are, never interpreted) and its tracks. A PlaylistLoader saves it to and loads
 * it from a private file of the app; a PlaylistExpander builds it from the track arrays.
 */
public class Playlist implements Serializable {
    String id;
    String name, title, tag, description, author, artwork, genre, artist, album, category, year,
            image, folder, baseUrl, artworkUrl, cipher, version, salt, iv, timeOfFirstTrack, delay,
            gainStart, gainEnd;
    ArrayList<AudioItem> tracks = new ArrayList<>();

    /**
     * Saves one playlist to, or loads one from, a private file of the app: the time of saving
     * (ms) followed by the serialized Playlist. Another thread may set state to CANCELLED at any
     * time; a load then keeps nothing, and a save not yet writing throws instead of writing.
     * Each loader does one load or one save.
     */
    static class PlaylistLoader {
        enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Moves state on only from the expected state, so a CANCELLED set meanwhile stays. */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded or saved playlist was saved, in ms. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the file. A file that holds no playlist leaves the loader
         * failed; a missing file throws FileNotFoundException.
         */
        void load(Context context, String fileName) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.LOADING)) {
                return;
            }
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
                long saved = in.readLong();
                Playlist read = (Playlist) in.readObject();
                if (STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.DONE)) {
                    timestamp = saved;
                    playlist = read;
                }
            } catch (ClassNotFoundException | ClassCastException e) {
                // not a playlist: failed, with nothing thrown
            } finally {
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
            }
        }

        /** @return the playlist that load read, or null */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, stamped with the current time, to the file. */
        void save(Context context, String fileName) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.SAVING)) {
                throw new InterruptedIOException("save cancelled");
            }
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.FAILED);
                throw e;
            }
            STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.DONE);
        }

        boolean isCancelled() { return state == LoaderState.CANCELLED; }

        boolean isFailed() { return state == LoaderState.FAILED; }

        boolean isLoading() { return state == LoaderState.LOADING; }

        boolean isSaving() { return state == LoaderState.SAVING; }
    }

    /**
     * Builds an expanded playlist: the callers set the metadata fields on it, addTracks makes one
     * AudioItem per track, and build gives a new Playlist with the id, name, fields and tracks.
     * cancel may come from another thread while addTracks runs; build then gives null.
     */
    static class PlaylistExpander extends Playlist {
        private volatile boolean started, finished, cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** @return the expanded playlist, or null when cancelled */
        Playlist build() {
            finished = true;
            if (cancelled) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id; p.name = name; p.title = title; p.tag = tag; p.description = description;
            p.author = author; p.artwork = artwork; p.genre = genre; p.artist = artist; p.album = album;
            p.category = category; p.year = year; p.image = image; p.folder = folder; p.baseUrl = baseUrl;
            p.artworkUrl = artworkUrl; p.cipher = cipher; p.version = version; p.salt = salt; p.iv = iv;
            p.timeOfFirstTrack = timeOfFirstTrack; p.delay = delay; p.gainStart = gainStart;
            p.gainEnd = gainEnd;
            p.tracks = new ArrayList<>(tracks);
            return p;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() { return cancelled; }

        boolean isPending() { return !started && !cancelled; }

        boolean isRunning() { return started && !finished && !cancelled; }
    }
}
