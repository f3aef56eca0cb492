/*
 * Checks that a failed track download reaches the user: the screen is started with its services
 * driven by a ServiceRunner against a local HTTP server, the first of its three track rows is
 * tapped, and once loading ends the latest toast and the screen's infoLoadError text are checked.
 */
package com.ixvira.mchennyemclyavirgem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackLoadFailureTest {

    @Test
    public void aFailedDownloadShowsTheErrorAndKeepsTheCachesMessage() throws Exception {
        HttpServer server = AudioPlayerScreensTest.serveTracks(false);
        // the cache registry is static: drop what an earlier test left under this screen's name
        AudioCacheService.putCacheMap("AudioPlayerActivity.cache", null);
        ServiceRunner runner = new ServiceRunner();
        ActivityController<AudioPlayerActivity> controller = AudioPlayerScreensTest.start(runner, AudioPlayerActivity.class);
        try {
            AudioPlayerActivity player = controller.get();
            // runUntil answers false if the three rows are not there after 10 seconds, failing the
            // test instead of hanging.
            assertTrue(runner.runUntil(() -> AudioPlayerScreensTest.rows(player).size() == 3, 10000));
            AudioPlayerScreensTest.tap(player, 0);
            assertTrue(runner.runUntil(() -> AudioPlayerScreensTest.loaded(player), 10000));
            assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The error text doubles as the assertion message, so a failure shows what was
            // actually recorded.
            assertTrue(player.infoLoadError, player.infoLoadError.contains("404"));
        } finally {
            // Done in finally so that a failed assertion still finishes the screen and stops the
            // server before another test runs.
            AudioPlayerScreensTest.finish(runner, List.of(controller));
            server.stop(0);
        }
    }
}
