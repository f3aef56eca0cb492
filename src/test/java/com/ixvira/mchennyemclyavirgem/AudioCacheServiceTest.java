/*
 * Tests AudioCacheService end to end against real HTTP downloads: a loopback server in the test
 * JVM serves tracks, an HTML page and 404s, and the service is bound, with the services it starts
 * run by ServiceRunner. Every cache broadcast is recorded in order in heard. Tests drive the
 * service three ways: through the bound CacheApi, by calling the service object directly, and by
 * starting it with command intents. They then wait on the recorded broadcasts with await. Since
 * the service only advances while the runner runs, every check that needs asynchronous work goes
 * through await or runner.runUntil.
 */
package com.ixvira.mchennyemclyavirgem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * AudioCacheService with the services it starts run by ServiceRunner, downloading from an HTTP
 * server in the test JVM. Each test uses its own cache file names, as the registry is static.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by broadcast actions, command actions and extras; heard, command and the
     * assertions build full names from it.
     */
    private static final String P = "com.ixvira.mchennyemclyavirgem.";
    /**
     * 64 KB, a whole multiple of serve's 1024-byte chunks, so the write loop never reads past the
     * end.
     */
    private static final byte[] TRACK = new byte[64 * 1024];

    static {
        // A fixed seed gives the same bytes every run, and varied bytes mean a truncated or
        // misordered file fails the byte-for-byte comparison.
        new Random(1).nextBytes(TRACK);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Filled by the broadcast receiver that setUp registers, in delivery order; heard(...) filters
     * it and await counts matches in it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Copy-on-write because serve appends from server threads while the test thread reads the
     * list.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * A cached pool lets a slow download be served while other requests are still answered.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private AudioCacheService acs;
    private CacheApi cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the real one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(serverThreads);
        server.start();
        // The receiver is registered before the service is bound, so no broadcast sent during
        // setUp or the first switchTo is missed.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "LOADED", "SAVED", "ERROR", "STATUS_CHANGE", "CANCELLED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        listen(filter, heard::add);
        // acs is the service instance itself, used for calls that CacheApi does not offer and for
        // the teardown.
        acs = runner.bindable(AudioCacheService.class);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast relies on the service's binder being a ServiceBinder around a CacheApi.
                cache = ((ServiceBinder<CacheApi>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // cache is only assigned when the connection callback runs, so setUp runs the runner
        // before any test touches cache.
        runner.run();
    }

    /** LocalBroadcastManager's instance outlives a test, so the service and the receivers leave it. */
    @After
    public void tearDown() {
        // The service is destroyed directly, so it leaves the shared broadcast manager before the
        // next test.
        acs.onDestroy();
        for (BroadcastReceiver receiver : receivers)
            broadcasts.unregisterReceiver(receiver);
        server.stop(0);
        // shutdownNow interrupts any server thread still sleeping in a slow response; serve's
        // InterruptedException catch then ends that response.
        serverThreads.shutdownNow();
    }

    /**
     * *.mp3 is TRACK as audio/mpeg (slow*.mp3 a KB every 50 ms), *.html a page, the rest 404.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Records the Accept header of every request, including 404s; the download test checks
        // both its value and the request count.
        accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        try (OutputStream body = exchange.getResponseBody()) {
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // A length of 0 makes the response chunked, with no declared length.
                exchange.sendResponseHeaders(200, 0);
                body.write("<html></html>".getBytes());
            } else if (!path.endsWith(".mp3")) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declaring the exact length lets the client know the total; the download test
                // expects TRACK.length as the progress maximum.
                exchange.sendResponseHeaders(200, TRACK.length);
                for (int i = 0; i < TRACK.length; i += 1024) {
                    body.write(TRACK, i, 1024);
                    body.flush();
                    // 64 chunks at 50 ms each keep a slow download running for about 3.2 s, long
                    // enough to cancel it while it is DOWNLOADING.
                    if (path.startsWith("/slow"))
                        Thread.sleep(50);
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void listen(IntentFilter filter, Consumer<Intent> onReceive) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { onReceive.accept(intent); }
        };
        receivers.add(receiver);
        broadcasts.registerReceiver(receiver, filter);
    }

    private Intent command(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    /** The service's broadcasts so far that name this url, cache file or error (any if null). */
    private List<Intent> heard(String broadcast, String name) {
        List<Intent> found = new ArrayList<>();
        // A name matches if any of the three extras equals it. ERROR broadcasts carry their
        // message in FILE, so heard("ERROR", "") counts errors whose message is empty.
        for (Intent intent : heard)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast) && (name == null
                    || name.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || name.equals(intent.getStringExtra(P + "extra.FILENAME"))
                    || name.equals(intent.getStringExtra(P + "extra.FILE"))))
                found.add(intent);
        return found;
    }

    /** Runs the services until the count-th such broadcast comes (10 s at most), and gives it. */
    private Intent await(String broadcast, String name, int count) {
        // Waits for the count-th match rather than any match, so broadcasts from earlier steps of
        // the same test cannot satisfy a later wait.
        assertTrue(broadcast + " " + name, runner.runUntil(() -> heard(broadcast, name).size() >= count, 10_000));
        return heard(broadcast, name).get(count - 1);
    }

    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : heard("STATUS_CHANGE", url))
            statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        return statuses;
    }

    /** Makes a cache file with no file yet current: its load ends in ERROR. */
    private void switchTo(String cacheName) {
        // Errors already heard are counted first, so the wait below needs a new one; switchTo("x")
        // after one earlier empty error waits for the second.
        int errors = heard("ERROR", "").size();
        cache.setCurrentFile(cacheName);
        await("ERROR", "", errors + 1);
    }

    private String download(String url) {
        assertTrue(cache.download(url));
        await("DOWNLOADED", url, 1);
        return cache.getFilePath(url);
    }

    /** Downloads the url into cache file from, then makes cache file to current; gives its path. */
    private String downloadAndLeave(String from, String url, String to) {
        switchTo(from);
        String path = download(url);
        await("SAVED", from, 1);
        switchTo(to);
        // Leaving a cache file saves it again, so the second SAVED for from is the one to wait
        // for.
        await("SAVED", from, 2); // setCurrentFile saves the cache it leaves
        // The url's item belongs to the cache file just left, not to the new current one.
        assertFalse(acs.hasItem(url));
        return path;
    }

    private CacheItem.CacheStatus status(String url) { return acs.getCacheItem(url).status; }

    @Test
    public void downloadsTrackIntoCacheOnceAndReportsFailures() throws IOException {
        switchTo("downloads");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        listen(new IntentFilter(P + "FileDownloader.broadcast.PROGRESS"),
                intent -> shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)));
        String url = url("/track.mp3");
        app.startService(command("DOWNLOAD", "FROM_URI", url));
        Intent downloaded = await("DOWNLOADED", url, 1);
        String path = cache.getFilePath(url);
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("audio/*"), accepts);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        // flag is also set on a downloaded item; the delete test shows it cleared after deletion.
        assertTrue(cache.isReady(url) && acs.hasItem(url) && acs.getCacheItem(url).flag);
        assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), acs.getCacheDirectory());
        assertEquals(new File(acs.getCacheDirectory(), acs.getFileName(url)).getPath(), path);
        // The first progress notification already has the full length as its maximum and some
        // bytes as its progress.
        Notification progress = shown.get(0);
        assertEquals(TRACK.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // Once the cache file is saved, the foreground state has ended and the progress
        // notification is gone.
        await("SAVED", "downloads", 1);
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        assertTrue(cache.download(url));
        // A second request for a cached url answers ALREADY_IN_CACHE with the same path, and the
        // server sees no new request.
        assertEquals(path, await("ALREADY_IN_CACHE", url, 1).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, accepts.size());

        // The page fails on its content type and the .ogg fails with 404; neither leaves a ready
        // item or a file.
        for (String failing : new String[] {url("/page.html"), url("/missing.ogg")}) {
            assertTrue(cache.download(failing));
            assertTrue(runner.runUntil(() -> statuses(failing).contains("ERROR"), 10_000));
            assertFalse(cache.isReady(failing));
            assertFalse(new File(cache.getFilePath(failing)).exists());
        }
        List<String> messages = new ArrayList<>();
        for (Intent error : heard("ERROR", null))
            messages.add(error.getStringExtra(P + "extra.FILE"));
        // The empty message comes from switchTo's load of a cache file that did not exist yet; the
        // other two come from the failing downloads in order.
        assertEquals(Arrays.asList("", "Unacceptable type text/html; charset=utf-8", "HTTP 404 Not Found"), messages);
        // no download is left running after ALREADY_IN_CACHE, nor after the offline refusal below
        await("SAVED", "downloads", 2);
        assertTrue(shadowOf(acs).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the service refuses at once and creates no item; the network is
        // restored right after.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/other.mp3")));
        assertFalse(acs.hasItem(url("/other.mp3")));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        download(url("/other.mp3"));
        await("SAVED", "downloads", 3);
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelsRunningDownload() {
        switchTo("cancels");
        String url = url("/slow.mp3");
        assertTrue(cache.download(url));
        // The download must be DOWNLOADING, not QUEUED, before it is cancelled, so a running
        // transfer is what gets stopped.
        assertTrue(runner.runUntil(() -> statuses(url).contains("DOWNLOADING"), 10_000));
        acs.cancelDownload(url);
        assertTrue(runner.runUntil(() -> statuses(url).contains("CANCELLED"), 10_000));
        assertEquals(CacheItem.CacheStatus.CANCELLED, status(url));
        // The partial file is removed and no DOWNLOADED follows the cancellation.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(heard("DOWNLOADED", url).isEmpty());
    }

    @Test
    public void deletesDownloadedTrackAndKeepsItsItem() {
        switchTo("deletes");
        String url = url("/track.mp3");
        String path = download(url);
        app.startService(command("DELETE", "FROM_URI", url));
        assertEquals(path, await("DELETED", url, 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // Deletion keeps the item and its READY status but clears flag, so isReady then reports
        // false.
        assertEquals(CacheItem.CacheStatus.READY, status(url));
        assertFalse(acs.getCacheItem(url).flag);
        assertFalse(cache.isReady(url));
        // With the file already gone, a second deletion is refused.
        assertFalse(acs.deleteCachedFile(url));

        // the service ends while a deletion runs: its result still reaches the item
        String other = url("/other.mp3");
        String otherPath = download(other);
        assertTrue(acs.deleteCachedFile(other));
        acs.onDestroy();
        assertEquals(otherPath, await("DELETED", other, 1).getStringExtra(P + "extra.TO_PATH"));
        // The item is read from the static registry by cache file name, since the destroyed
        // service instance is no longer used.
        assertFalse(AudioCacheService.getCacheMap("deletes").getItem(other).flag);
    }

    @Test
    public void savesAndLoadsCacheFile() throws IOException {
        switchTo("store");
        File file = app.getFileStreamPath("store");
        acs.setItemSizeAndStatus("key", 3, CacheItem.CacheStatus.READY);
        // An empty FILENAME saves the current file, as the SAVED for store shows; ONLY_IF_CHANGED
        // saves only because setItemSizeAndStatus changed an item.
        app.startService(command("SAVE_CACHE", "FILENAME", "").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        await("SAVED", "store", 1);
        assertTrue(file.delete());
        app.startService(command("SAVE_CACHE", "FILENAME", "").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so this save writes no file within 300 ms.
        assertFalse(runner.runUntil(file::exists, 300));
        // Naming the file saves it even though nothing changed.
        app.startService(command("SAVE_CACHE", "FILENAME", "store"));
        await("SAVED", "store", 2);

        app.startService(command("LOAD_CACHE", "FILENAME", "store"));
        await("LOADED", "store", 1);
        assertEquals(3, acs.getCacheItem("key").size);
        assertEquals(CacheItem.CacheStatus.READY, status("key"));
        assertTrue(file.delete());
        // Loading a cache file that no longer exists ends in an ERROR with an empty message.
        int errors = heard("ERROR", "").size();
        app.startService(command("LOAD_CACHE", "FILENAME", "store"));
        await("ERROR", "", errors + 1);

        // a cache file other than the current one loads, and loads again
        AudioCacheSaver.write(app, "spare", new AudioCacheMap(8, null));
        app.startService(command("LOAD_CACHE", "FILENAME", "spare"));
        await("LOADED", "spare", 1);
        app.startService(command("LOAD_CACHE", "FILENAME", "spare"));
        await("LOADED", "spare", 2);
    }

    @Test
    public void setCurrentFileSavesCurrentCacheAndLoadsNamedOne() {
        String url = url("/track.mp3");
        String path = downloadAndLeave("one", url, "two");
        // After leaving, the current cache file has no item for the url and reports an empty path.
        assertEquals("", cache.getFilePath(url));

        AudioCacheService.putCacheMap("one", null); // as in a new process, only the file is left
        // Switching back saves two and reloads one from its file, which restores the downloaded
        // item with its original path and status.
        cache.setCurrentFile("one");
        await("SAVED", "two", 1);
        await("LOADED", "one", 1);
        assertTrue(cache.isReady(url));
        assertEquals(path, cache.getFilePath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(url));
    }

    @Test
    public void keepsEarlyDownloadsWhenFirstCacheFileIsNew() {
        String early = url("/early.mp3");
        // This download runs before any cache file has been made current.
        download(early);
        // The first cache file chosen does not exist, and the early download stays ready rather
        // than being dropped with the failed load.
        switchTo("chosen"); // no such file yet
        assertTrue(cache.isReady(early));
    }

    @Test
    public void mergesEarlyDownloadsIntoFirstCacheFileLoaded() throws IOException {
        AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.setSizeAndStatus("key", 3, CacheItem.CacheStatus.READY);
        AudioCacheSaver.write(app, "stored", stored);
        String early = url("/early.mp3");
        download(early);
        // Loading an existing file keeps the early download and adds the stored item.
        cache.setCurrentFile("stored");
        await("LOADED", "stored", 1);
        assertTrue(cache.isReady(early));
        assertEquals(3, acs.getCacheItem("key").size);
    }

    @Test
    public void mergesOldCacheFileOnce() {
        String url = url("/track.mp3");
        String path = downloadAndLeave("old", url, "new");

        AudioCacheService.putCacheMap("old", null); // as in a new process, only the file is left
        // Merging loads the old file into the current cache, then deletes the old file.
        acs.requestMerge("old");
        await("LOADED", "old", 1);
        assertTrue(cache.isReady(url));
        assertEquals(path, cache.getFilePath(url));
        assertTrue(runner.runUntil(() -> !app.getFileStreamPath("old").exists(), 10_000));
        acs.requestMerge("old");
        // A second merge of the same file starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        acs.requestMerge("gone");
        // An unknown file still starts one service; the missing file is recorded in the
        // preferences as notfound_gone, and later requests for it start nothing.
        assertNotNull(shadowOf(app).peekNextStartedService());
        assertTrue(runner.runUntil(() -> app.getSharedPreferences("AudioCacheService", 0)
                .getBoolean("notfound_gone", false), 10_000));
        acs.requestMerge("gone");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForFormerCacheFileIsRecordedThereAndAutoplays() {
        switchTo("first");
        String url = url("/track.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The download is queued while first is current, with a PendingIntent to fire once it is
        // done.
        assertTrue(acs.downloadFile(url, false, true, autoplay));
        // The current file changes before the runner lets the download run.
        cache.setCurrentFile("second"); // before the download runs
        Intent downloaded = await("DOWNLOADED", url, 1);
        // The autoplay intent is fired, while the item is recorded in first rather than in the now
        // current second.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(acs.hasItem(url));

        AudioCacheService.putCacheMap("first", null); // as in a new process, only the file is left
        cache.setCurrentFile("first");
        await("LOADED", "first", 1);
        assertTrue(cache.isReady(url));
        assertEquals(downloaded.getStringExtra(P + "extra.TO_PATH"), cache.getFilePath(url));
    }

    @Test
    public void dropsLeastRecentlyUsedTrackPastCapacity() {
        // A map of capacity 1 is put in the registry under small before switching to it, so a
        // second download goes past capacity.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(1, null));
        cache.setCurrentFile("small");
        String first = url("/first.mp3");
        String firstPath = download(first);
        String second = url("/second.mp3");
        download(second);
        // The older track is evicted: its file is deleted with a DELETED broadcast and its item is
        // removed, while the newer one stays ready.
        assertEquals(firstPath, await("DELETED", first, 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(firstPath).exists());
        assertFalse(acs.hasItem(first));
        assertTrue(cache.isReady(second));
    }
}
