package com.ixvira.mchennyemclyavirgem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackLoadFailureTest {

    @Test
    public void aFailedDownloadShowsTheErrorAndKeepsTheCachesMessage() throws Exception {
        HttpServer server = AudioPlayerScreensTest.serveTracks(false);
        try {
            // the cache registry is static: drop what an earlier test left under this screen's name
            AudioCacheService.putCacheMap("AudioPlayerActivity.cache", null);
            ServiceRunner runner = new ServiceRunner();
            AudioPlayerActivity player = AudioPlayerScreensTest.start(runner, AudioPlayerActivity.class).get();
            assertTrue(runner.runUntil(() -> AudioPlayerScreensTest.rows(player).size() == 3, 10000));
            AudioPlayerScreensTest.tap(player, 0);
            assertTrue(runner.runUntil(() -> AudioPlayerScreensTest.loaded(player), 10000));
            assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertTrue(player.infoLoadError, player.infoLoadError.contains("404"));
        } finally {
            server.stop(0);
        }
    }
}
