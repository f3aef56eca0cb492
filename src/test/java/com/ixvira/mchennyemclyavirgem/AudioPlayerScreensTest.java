package com.ixvira.mchennyemclyavirgem;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Each of the eight screens, with the services it starts and binds run by ServiceRunner. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerScreensTest {
    private static final List<String> TITLES = Arrays.asList("Morning Theme", "Evening Theme", "Night Theme");
    private static final String URL = "http://127.0.0.1:8765/track";
    /** The tags the tagged track's file has: each one's value is "Tag " and its name. */
    private static final Map<String, Integer> TAGS = Map.of("title", METADATA_KEY_TITLE, "artist", METADATA_KEY_ARTIST,
            "album", METADATA_KEY_ALBUM, "year", METADATA_KEY_YEAR, "genre", METADATA_KEY_GENRE);

    /** Each screen, the field its load callback writes, the tags its info shows, and whether it shows the path. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {AudioPlayerActivity.class, "infoLoadError", "artist album year", false},
                {Audioplayer_1580231019_966a20bc32.class, "lastErrorMessage", "artist album genre", true},
                {Audioplayer_1580231211_38f104e3f2.class, "errorMessage", "artist album genre", false},
                {Audioplayer_1580231351_30e37876f1.class, "trackError", "title artist album", false},
                {Audioplayer_1580231441_6e9bdb248f.class, "errorMessage", "artist album year", true},
                {Audioplayer_1580231730_0b5a53af82.class, "errorMessage", "artist album genre", false},
                {Audioplayer_1580231835_e2aa3bf611.class, "errorMessage", "artist album genre", false},
                {Audioplayer_1580231919_e873292e6d.class, "loadStatusMessage", "title artist album", true},
        });
    }

    private final Class<? extends AudioPlayerScreen> screen;
    private final String errorField;
    private final String shownTags;
    private final boolean showsPath;
    private HttpServer server;
    private final ServiceRunner runner = new ServiceRunner();
    private final List<ActivityController<? extends AudioPlayerScreen>> started = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    public AudioPlayerScreensTest(Class<? extends AudioPlayerScreen> screen, String errorField, String shownTags,
            boolean showsPath) {
        this.screen = screen;
        this.errorField = errorField;
        this.shownTags = shownTags;
        this.showsPath = showsPath;
    }

    /** Serves /track1.mp3 .. /track3.mp3 as audio/mpeg, or answers 404 to everything. */
    static HttpServer serveTracks(boolean found) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("audio of " + exchange.getRequestURI()).getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws IOException {
        server = serveTracks(true);
    }

    @After
    public void tearDown() {
        finish(runner, started);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        server.stop(0);
    }

    /**
     * Ends the screens, then AudioCacheService as Android does once no client is bound: the
     * broadcast manager outlives a test, so nothing of one may stay registered with it.
     */
    static void finish(ServiceRunner runner, List<? extends ActivityController<? extends AudioPlayerScreen>> screens) {
        for (ActivityController<? extends AudioPlayerScreen> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        runner.service(AudioCacheService.class).onDestroy();
    }

    /** Starts a screen as its launcher icon would, with AudioCacheService bindable. */
    static <T extends AudioPlayerScreen> ActivityController<T> start(ServiceRunner runner, Class<T> screen) {
        runner.bindable(AudioCacheService.class);
        return Robolectric.buildActivity(screen).setup();
    }

    static RecyclerView tracks(AudioPlayerScreen screen) {
        return (RecyclerView) screen.findViewById(R.id.tracks);
    }

    /** The titles the screen's rows show. */
    static List<String> rows(AudioPlayerScreen screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView tracks = tracks(screen);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps a row: dialog 3 shows while the track loads. */
    static void tap(AudioPlayerScreen screen, int row) {
        tracks(screen).getChildAt(row).performClick();
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /** Whether the tapped track is done with: its callbacks removed dialog 3. */
    static boolean loaded(AudioPlayerScreen screen) {
        return shadowOf(screen).getDialogById(3) == null;
    }

    /** The text dialog 2 shows. */
    private static String info(AudioPlayerScreen screen) {
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        return shadowOf((AlertDialog) info).getMessage().toString();
    }

    @Test
    public void listsThePlaylistAndShowsATappedTracksInfo() throws Exception {
        ActivityController<? extends AudioPlayerScreen> first = start(runner, screen);
        started.add(first);
        String prefix = first.get().playlistPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_SAVED");
        filter.addAction(prefix + "PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        // the first start builds the playlist from the arrays and saves it
        assertTrue(runner.runUntil(() -> rows(first.get()).equals(TITLES) && broadcasts.size() == 2, 10000));
        assertTrue(tracks(first.get()).getLayoutManager() instanceof ColumnGridLayoutManager);
        first.pause().stop().destroy();
        // a later start loads the saved file
        started.add(start(runner, screen));
        AudioPlayerScreen player = started.get(1).get();
        assertTrue(runner.runUntil(() -> rows(player).equals(TITLES), 10000));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);

        // a tagged track: downloaded into the cache, its tags read, shown by the info callback
        String cached = AudioCacheService.getCacheMap(screen.getSimpleName() + ".cache").createFilePath(URL + "1.mp3");
        TAGS.forEach((name, key) -> ShadowMediaMetadataRetriever.addMetadata(cached, key, "Tag " + name));
        tap(player, 0);
        assertTrue(runner.runUntil(() -> loaded(player), 10000));
        List<String> expected = new ArrayList<>(List.of("Morning Theme"));
        for (String tag : shownTags.split(" ")) {
            expected.add("Tag " + tag);
        }
        expected.add(showsPath ? URL + "1.mp3" : "The first track");
        String tagged = String.join("\n", expected);
        assertEquals(tagged, info(player));

        // a track without tags: shown by the item-only runnable
        tap(player, 1);
        assertTrue(runner.runUntil(() -> loaded(player), 10000));
        assertEquals("Evening Theme\n" + (showsPath ? URL + "2.mp3" : "The second track"), info(player));

        // without a network: the error runnable, and the status message in the callback's field
        shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(player, 2);
        assertTrue(runner.runUntil(() -> loaded(player), 10000));
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(player.getString(R.string.no_network), screen.getDeclaredField(errorField).get(player));
        // a track in the cache still shows
        tap(player, 0);
        assertTrue(runner.runUntil(() -> loaded(player), 10000));
        assertEquals(tagged, info(player));
    }
}
