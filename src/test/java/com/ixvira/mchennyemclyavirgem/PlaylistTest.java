/*
 * Tests Playlist's expander and loader directly, without any service. A fully filled playlist is
 * built, saved to a private file and read back. Then the loader and the expander are driven into
 * their failure and cancelled states, with every file going through the application's private file
 * storage.
 */
package com.ixvira.mchennyemclyavirgem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

/**
 * The rules the PlaylistManagers rest on: what the expander and the loader carry, and how they
 * report a missing or foreign file and cancellation.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyFieldAndTrackIsCarriedThroughExpanderAndFile() throws Exception {
        // The constructor's arguments equal the names of the fields they fill, so the later check
        // that each String field holds its own name covers them as well.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Every other String field that is still null gets its own name as its value, giving each
        // field a distinct value to find after the round trip.
        for (Field f : Playlist.class.getDeclaredFields()) {
            if (f.getType() == String.class && f.get(expander) == null) {
                f.set(expander, f.getName());
            }
        }
        String[] a = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"};
        Playlist built = expander.addTracks(a, new String[] {"A", "B"}, new String[] {"a", "b"},
                new String[] {"audio/mpeg", "audio/ogg"}).build();

        // These times bound the loader's stored timestamp, so it must be taken during the save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(built).save(app, "all");
        long after = System.currentTimeMillis();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "all");
        Playlist loaded = loader.getPlaylist(app);

        assertTrue(before <= loader.timestamp && loader.timestamp <= after);
        // Both the built and the loaded playlist must be plain Playlist, not the expander type,
        // and must carry every field and the second track intact.
        for (Playlist p : new Playlist[] {built, loaded}) {
            assertEquals(Playlist.class, p.getClass());
            for (Field f : Playlist.class.getDeclaredFields()) {
                if (f.getType() == String.class) {
                    assertEquals(f.getName(), f.get(p));
                }
            }
            AudioItem b = p.tracks.get(1);
            assertEquals(2, p.tracks.size());
            assertEquals("http://127.0.0.1/b.mp3|B|b|audio/ogg", b.path + "|" + b.title + "|" + b.description + "|" + b.type);
        }
    }

    @Test
    public void loaderReportsMissingForeignAndCancelledFiles() throws Exception {
        // A missing file throws, while the foreign file below loads without throwing and only
        // marks the loader failed.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(app, "none"));

        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("foreign", Context.MODE_PRIVATE))) {
            out.writeLong(1L);
            out.writeObject("not a playlist");
        }
        Playlist.PlaylistLoader foreign = new Playlist.PlaylistLoader();
        foreign.load(app, "foreign");
        assertTrue(foreign.isFailed());
        assertNull(foreign.getPlaylist(app));

        new Playlist.PlaylistLoader(new Playlist()).save(app, "list");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Setting CANCELLED before load makes the loader stop without a playlist and without
        // counting as failed or loading.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(app, "list");
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isFailed() || cancelled.isLoading());
        assertNull(cancelled.getPlaylist(app));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(new Playlist());
        // A cancelled saver throws InterruptedIOException and leaves no file behind.
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        assertThrows(InterruptedIOException.class, () -> saver.save(app, "unsaved"));
        assertFalse(app.getFileStreamPath("unsaved").exists());
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        assertTrue(expander.isPending());
        String[] a = {"http://127.0.0.1/a.mp3"};
        // The same array serves as paths, titles, descriptions and types. Adding tracks moves the
        // expander from pending to running.
        expander.addTracks(a, a, a, a);
        assertTrue(expander.isRunning());
        expander.cancel();
        assertTrue(expander.isCancelled());
        assertFalse(expander.isPending() || expander.isRunning());
        // Once cancelled, build gives null instead of a playlist.
        assertNull(expander.build());
    }
}
