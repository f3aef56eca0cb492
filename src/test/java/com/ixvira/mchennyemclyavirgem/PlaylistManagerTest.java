/*
 * Runs one set of tests against each of nine playlist services. Each service is known only by its
 * class and the static hooks listed for it in managers, so the same LOAD, EXPAND, SAVE and CANCEL
 * checks apply to every one. A test builds request intents whose action carries the service's own
 * prefix and starts them on the application. It then drives the service through ServiceRunner
 * until a matching local broadcast lands in received. Before each test the static current playlist
 * is cleared and the receiver registered, and afterwards the receiver is removed, so a test only
 * hears broadcasts sent while it is registered.
 */
package com.ixvira.mchennyemclyavirgem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The LOAD, EXPAND, SAVE and CANCEL jobs of all nine PlaylistManager services, each started by its
 * own intents and run by ServiceRunner, and the rules they rest on (age check, missing file,
 * errors, cancel, stored status).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for every extra, shared by all nine services, while actions and broadcasts use
     * each service's own prefix from the prefix supplier.
     */
    private static final String EXTRA = "com.ixvira.mchennyemclyavirgem.PlaylistManager.extra.";

    @SafeVarargs
    private static Object[] row(Class<? extends Service> cls, Supplier<String> prefix,
            BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, Predicate<ContextWrapper>... loadingSavingExpanding) {
        return new Object[] {cls.getSimpleName(), cls, prefix, loadIntent, current, setCurrent,
                loadingSavingExpanding};
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
            row(PlaylistManager.class, PlaylistManager::getActionPrefix,
                    PlaylistManager::createLoadIntent, PlaylistManager::getCurrentPlaylist,
                    PlaylistManager::setCurrentPlaylist, PlaylistManager::isLoading,
                    PlaylistManager::isSaving, PlaylistManager::isExpanding),
            row(Audioplayer_1580230902_8c4125c080_PlaylistManager.class,
                    Audioplayer_1580230902_8c4125c080_PlaylistManager::getNamePrefix,
                    Audioplayer_1580230902_8c4125c080_PlaylistManager::newLoadIntent,
                    Audioplayer_1580230902_8c4125c080_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1580230902_8c4125c080_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1580230902_8c4125c080_PlaylistManager::isLoading,
                    Audioplayer_1580230902_8c4125c080_PlaylistManager::isSaving,
                    Audioplayer_1580230902_8c4125c080_PlaylistManager::isExpanding),
            row(Audioplayer_1580231019_966a20bc32_PlaylistManager.class,
                    Audioplayer_1580231019_966a20bc32_PlaylistManager::getActionPrefix,
                    Audioplayer_1580231019_966a20bc32_PlaylistManager::createLoadIntent,
                    Audioplayer_1580231019_966a20bc32_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1580231019_966a20bc32_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1580231019_966a20bc32_PlaylistManager::isLoading,
                    Audioplayer_1580231019_966a20bc32_PlaylistManager::isSaving,
                    Audioplayer_1580231019_966a20bc32_PlaylistManager::isExpanding),
            row(Audioplayer_1580231211_38f104e3f2_PlaylistManager.class,
                    Audioplayer_1580231211_38f104e3f2_PlaylistManager::getActionPrefix,
                    Audioplayer_1580231211_38f104e3f2_PlaylistManager::createLoadIntent,
                    Audioplayer_1580231211_38f104e3f2_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1580231211_38f104e3f2_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1580231211_38f104e3f2_PlaylistManager::isLoading,
                    Audioplayer_1580231211_38f104e3f2_PlaylistManager::isSaving,
                    Audioplayer_1580231211_38f104e3f2_PlaylistManager::isExpanding),
            row(Audioplayer_1580231351_30e37876f1_PlaylistManager.class,
                    Audioplayer_1580231351_30e37876f1_PlaylistManager::getActionPrefix,
                    Audioplayer_1580231351_30e37876f1_PlaylistManager::createLoadIntent,
                    Audioplayer_1580231351_30e37876f1_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1580231351_30e37876f1_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1580231351_30e37876f1_PlaylistManager::isLoading,
                    Audioplayer_1580231351_30e37876f1_PlaylistManager::isSaving,
                    Audioplayer_1580231351_30e37876f1_PlaylistManager::isExpanding),
            row(Audioplayer_1580231623_e3eaafd2d1_PlaylistManager.class,
                    Audioplayer_1580231623_e3eaafd2d1_PlaylistManager::getActionPrefix,
                    Audioplayer_1580231623_e3eaafd2d1_PlaylistManager::createLoadIntent,
                    Audioplayer_1580231623_e3eaafd2d1_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1580231623_e3eaafd2d1_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1580231623_e3eaafd2d1_PlaylistManager::isLoading,
                    Audioplayer_1580231623_e3eaafd2d1_PlaylistManager::isSaving,
                    Audioplayer_1580231623_e3eaafd2d1_PlaylistManager::isExpanding),
            row(Audioplayer_1580231730_0b5a53af82_PlaylistManager.class,
                    Audioplayer_1580231730_0b5a53af82_PlaylistManager::getActionPrefix,
                    Audioplayer_1580231730_0b5a53af82_PlaylistManager::loadIntent,
                    Audioplayer_1580231730_0b5a53af82_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1580231730_0b5a53af82_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1580231730_0b5a53af82_PlaylistManager::isLoading,
                    Audioplayer_1580231730_0b5a53af82_PlaylistManager::isSaving,
                    Audioplayer_1580231730_0b5a53af82_PlaylistManager::isExpanding),
            row(Audioplayer_1580231835_e2aa3bf611_PlaylistManager.class,
                    Audioplayer_1580231835_e2aa3bf611_PlaylistManager::getActionPrefix,
                    Audioplayer_1580231835_e2aa3bf611_PlaylistManager::createLoadIntent,
                    Audioplayer_1580231835_e2aa3bf611_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1580231835_e2aa3bf611_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1580231835_e2aa3bf611_PlaylistManager::isLoading,
                    Audioplayer_1580231835_e2aa3bf611_PlaylistManager::isSaving,
                    Audioplayer_1580231835_e2aa3bf611_PlaylistManager::isExpanding),
            row(Audioplayer_1580231919_e873292e6d_PlaylistManager.class,
                    Audioplayer_1580231919_e873292e6d_PlaylistManager::getActionPrefix,
                    Audioplayer_1580231919_e873292e6d_PlaylistManager::newLoadIntent,
                    Audioplayer_1580231919_e873292e6d_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1580231919_e873292e6d_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1580231919_e873292e6d_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1580231919_e873292e6d_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1580231919_e873292e6d_PlaylistManager::isExpanding));
    }

    /** One service: its class and its own statics, as row lists them. */
    @Parameter(0) public String name;
    @Parameter(1) public Class<? extends Service> cls;
    @Parameter(2) public Supplier<String> prefix;
    @Parameter(3) public BiFunction<Context, String, Intent> loadIntent;
    @Parameter(4) public Supplier<Playlist> current;
    @Parameter(5) public Consumer<Playlist> setCurrent;
    /**
     * Status checkers in the order loading, saving, expanding. The last service supplies combined
     * checkers in the first two places, and statusCheckersAnswerFromTheStoredStatus expects the
     * same answers from them as from the others.
     */
    @Parameter(6) public Predicate<ContextWrapper>[] loadingSavingExpanding;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Each test gets a fresh instance, so this starts empty, but run and runHeld still clear it
     * because one test makes several requests.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        // Clears the service's static current playlist so each test starts with none; the error
        // test and the null checks after a failed load depend on that.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        // A broadcast matches this filter only if all its categories are in it, so adding DEFAULT
        // lets a broadcast carrying that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // One action per broadcast the service may send, each under the service's own prefix.
            filter.addAction(prefix.get() + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent request(String action) {
        // Explicit intent naming the service class, so only that service receives it even though
        // all nine use the same action words.
        return new Intent(prefix.get() + "action." + action, null, app, cls);
    }

    private Intent expandRequest() {
        // Points the service at the four string-array resources whose entries, index by index,
        // make up each track. The same extras serve both plain and saving expands.
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Starts the requests and waits for the first broadcast of that name since. */
    private Intent run(String broadcast, Intent... requests) {
        // Cleared first so await cannot match a broadcast left from an earlier request in the same
        // test.
        received.clear();
        for (Intent request : requests) {
            app.startService(request);
        }
        return await(broadcast);
    }

    /** As run, but the service's worker waits until every request has been started. */
    private Intent runHeld(String broadcast, Intent... requests) {
        // Reads the worker looper through reflection and pauses it. Every request then stays
        // queued there until all have been started, so a CANCEL reaches the service while the job
        // started before it has not yet run on the worker, whatever the thread timing.
        Looper worker = ReflectionHelpers.getField(runner.service(cls), "mServiceLooper");
        shadowOf(worker).pause();
        received.clear();
        for (Intent request : requests) {
            app.startService(request);
        }
        runner.run();
        shadowOf(worker).unPause();
        return await(broadcast);
    }

    private Intent await(String broadcast) {
        String action = prefix.get() + "broadcast." + broadcast;
        Predicate<Intent> wanted = i -> action.equals(i.getAction());
        // Drives the service through the runner until a wanted broadcast has arrived, with 10_000
        // passed as the limit. If the limit is reached first, the assertion fails with the
        // broadcast name as its message.
        assertTrue(broadcast, runner.runUntil(() -> received.stream().anyMatch(wanted), 10_000));
        // The first match is returned, so with repeated broadcasts of one name the earliest wins.
        return received.stream().filter(wanted).findFirst().get();
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(EXTRA + name);
    }

    /**
     * Fixed id and names, so tests can tell this playlist apart after a round trip through expand,
     * save and load.
     */
    private static Playlist base() {
        Playlist playlist = new Playlist();
        playlist.id = "base-id";
        playlist.name = playlist.title = playlist.tag = "Base";
        return playlist;
    }

    private static List<String> describe(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem t : playlist.tracks) {
            tracks.add(String.join("|", t.path, t.title, t.description, t.type));
        }
        return tracks;
    }

    @Test
    public void expandSavesAndALaterLoadGivesTheSameTracks() {
        setCurrent.accept(base());
        Intent expanded = run("PLAYLIST_EXPANDED",
                expandRequest().putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The expanded broadcast names the playlist it worked on, which is the base set just
        // before.
        assertEquals("base-id", extra(expanded, "PLAYLIST_ID"));
        Playlist playlist = current.get();
        // Expansion hands this very object to AudioService, not another instance.
        assertSame(playlist, AudioService.playlist);
        Resources r = app.getResources();
        List<String> expected = new ArrayList<>();
        // Expected tracks are the first three entries of the four arrays, joined as describe joins
        // them; for example, entry 0 becomes file|title|description|type.
        for (int i = 0; i < 3; i++) {
            expected.add(String.join("|", r.getStringArray(R.array.track_files)[i],
                    r.getStringArray(R.array.track_titles)[i], r.getStringArray(R.array.track_descriptions)[i],
                    r.getStringArray(R.array.track_types)[i]));
        }
        assertEquals(expected, describe(playlist));
        // Uses await rather than run, so a SAVED broadcast that already arrived during the expand
        // run still counts.
        assertEquals("list", extra(await("PLAYLIST_SAVED"), "FILENAME"));

        // Clears the playlist so the load below must rebuild it from the file named list.
        setCurrent.accept(null);
        Intent loaded = run("PLAYLIST_LOADED", loadIntent.apply(app, "list"));
        assertEquals("list", extra(loaded, "FILENAME"));
        assertEquals("base-id", extra(loaded, "PLAYLIST_ID"));
        assertEquals(expected, describe(current.get()));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrent.accept(base());
        Intent save = request("SAVE").putExtra(EXTRA + "FILENAME", "list");
        assertEquals("list", extra(run("PLAYLIST_SAVED", save), "FILENAME"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list");
        assertEquals("base-id", loader.getPlaylist(app).id);
    }

    @Test
    public void loadRefusesAStaleMissingOrForeignFile() throws Exception {
        new Playlist.PlaylistLoader(base()).save(app, "old");
        // Sleeping 20 ms makes the file at least 20 ms old, twice the 10 ms MAX_AGE_MILLISECS
        // allowed next, so the load must report STALE.
        Thread.sleep(20);
        Intent stale = run("PLAYLIST_NOT_LOADED", request("LOAD").putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", extra(stale, "STATUS"));
        // A load intent built by the service's own factory for a name with no file reports
        // NOT_FOUND and echoes the name back.
        Intent missing = run("PLAYLIST_NOT_LOADED", loadIntent.apply(app, "none"));
        assertEquals("NOT_FOUND", extra(missing, "STATUS"));
        assertEquals("none", extra(missing, "FILENAME"));
        // Writes a timestamp followed by an object that is not a playlist. The current time keeps
        // any age check from firing first, so the ERROR_LOADING status comes from the object
        // itself.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("foreign", Context.MODE_PRIVATE))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject("not a playlist");
        }
        Intent foreign = run("PLAYLIST_NOT_LOADED", loadIntent.apply(app, "foreign"));
        assertEquals("ERROR_LOADING", extra(foreign, "STATUS"));
        // After the failed load the loading checker answers false and the current playlist stays
        // null.
        assertFalse(loadingSavingExpanding[0].test(app));
        assertSame(null, current.get());
    }

    @Test
    public void requestsWithoutFilenameOrPlaylistReportErrors() {
        // With no FILENAME a load fails; with no current playlist, as listen left it, expand and
        // save fail too. Each reports an ERROR broadcast with its own status.
        assertEquals("ERROR_LOADING", extra(run("ERROR", request("LOAD")), "STATUS"));
        assertEquals("ERROR_EXPANDING", extra(run("ERROR", expandRequest()), "STATUS"));
        Intent save = request("SAVE").putExtra(EXTRA + "FILENAME", "list");
        assertEquals("ERROR_SAVING", extra(run("ERROR", save), "STATUS"));
    }

    @Test
    public void cancelEndsALoadOrExpandItReaches() throws Exception {
        new Playlist.PlaylistLoader(base()).save(app, "list");
        // LOAD and CANCEL are both started while the worker is held, so the load ends with ERROR
        // and CANCELLED_LOADING instead of PLAYLIST_LOADED and leaves no current playlist.
        Intent load = runHeld("ERROR", loadIntent.apply(app, "list"), request("CANCEL"));
        assertEquals("CANCELLED_LOADING", extra(load, "STATUS"));
        assertSame(null, current.get());

        Playlist base = base();
        setCurrent.accept(base);
        Intent expand = runHeld("ERROR", expandRequest(), request("CANCEL"));
        assertEquals("CANCELLED_EXPANDING", extra(expand, "STATUS"));
        // A cancelled expand leaves the current playlist as the same object it found.
        assertSame(base, current.get());
    }

    @Test
    public void statusCheckersAnswerFromTheStoredStatus() {
        // The status file is named by the prefix minus its last character. Writing STATUS there
        // directly tests the checkers apart from any running job.
        String file = prefix.get().substring(0, prefix.get().length() - 1);
        SharedPreferences prefs = app.getSharedPreferences(file, Context.MODE_PRIVATE);
        // Each case pairs a stored status with one digit per checker, in loading, saving,
        // expanding order. For example, EXPANDING gives 111, so every checker counts an expand as
        // busy, while SAVED gives 000.
        for (String[] c : new String[][] {{"LOADING", "100"}, {"SAVING", "010"}, {"EXPANDING", "111"},
                {"SAVED", "000"}}) {
            prefs.edit().putString("STATUS", c[0]).commit();
            StringBuilder answers = new StringBuilder();
            for (Predicate<ContextWrapper> check : loadingSavingExpanding) {
                answers.append(check.test(app) ? 1 : 0);
            }
            // The status is the failure message, so a mismatch shows which case broke.
            assertEquals(c[0], c[1], answers.toString());
        }
    }
}
