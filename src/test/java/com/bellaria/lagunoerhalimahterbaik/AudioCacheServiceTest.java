/*
 * Tests the audio cache service end to end under Robolectric, with downloads fetched from a local
 * HTTP server bound to a free loopback port. The server answers paths ending in .html with a small
 * HTML page, paths starting with /missing with a 404, and every other path with the 50000-byte
 * audio pattern. Tests start the service through explicit action intents built by action(). A
 * local broadcast receiver registered in setUp keeps every cache broadcast in order, so got() can
 * ask whether an event arrived, optionally for one URI. start() replaces the harness, application
 * and service together, which lets a test begin again with nothing held by the old instances.
 */
package com.bellaria.lagunoerhalimahterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio cache service driven by intents as the system delivers them, with its helper services
 * downloading from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package-name prefix, ending in a dot, that action, broadcast and extra names are appended
     * to, as in X + "AudioCache.action.DOWNLOAD".
     */
    private static final String X = "com.bellaria.lagunoerhalimahterbaik.";
    /**
     * The body served for audio paths; setUp fills it so that a download can be checked byte for
     * byte against the cached file.
     */
    private final byte[] audio = new byte[50000];
    private final List<Intent> received = new ArrayList<>();
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile; it holds
     * the Accept header of the most recent request only.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private SystemHarness h;
    private Application app;
    private AudioCacheService svc;

    @Before
    public void setUp() throws IOException {
        // Each byte is the index cut to 8 bits, so the pattern repeats every 256 bytes: index 300
        // gives (byte) 300 = 44. Bytes arriving out of order or missing make the array comparison
        // fail.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound, so parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Must run before the receiver is registered, because it is what sets app.
        start();
        IntentFilter filter = new IntentFilter();
        // The five cache events the tests look for; any other broadcast is not recorded.
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list only grows, and got() scans it from the start, so an event from earlier
                // in a test still counts until the list is cleared.
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A fresh system: new service instances, as after the app's process was restarted. */
    private void start() {
        h = new SystemHarness();
        app = h.app;
        svc = h.service(AudioCacheService.class);
    }

    /**
     * Routes by path in this order, so a path such as /missing.html would get the HTML page:
     * /page.html gets 7 bytes of text/html, /missing.mp3 a 404 with no body (length -1), and
     * /track.mp3 the 50000 audio bytes as audio/mpeg.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        if (path.endsWith(".html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("<html/>".getBytes());
        } else if (path.startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
        }
        // Ends the exchange; the response body is never closed on its own, so without this the
        // client would not see the response complete.
        exchange.close();
    }

    /**
     * An explicit intent to AudioCacheService carrying the URI; actions that need no URI pass null
     * here.
     */
    private Intent action(String action, String uri) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri);
    }

    /**
     * A match needs the full broadcast action and, when uri is not null, an equal FROM_URI extra;
     * a null uri accepts the event for any URI.
     */
    private boolean got(String event, String uri) {
        for (Intent intent : received) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + event)
                    && (uri == null || uri.equals(intent.getStringExtra(X + "extra.FROM_URI")))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws IOException {
        String uri = base + "track.mp3";
        app.startService(action("DOWNLOAD", uri));
        h.await(() -> got("DOWNLOADED", uri));

        CacheItem item = svc.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.flagged);
        File file = new File(svc.getCacheFilePath(item.fileName));
        assertEquals(file.getPath(), svc.getFilePath(uri));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);

        // A second request for a cached URI is answered from the cache: ALREADY_IN_CACHE, status
        // READY, and no foreground notification left attached.
        app.startService(action("DOWNLOAD", uri));
        h.pump();
        assertTrue(got("ALREADY_IN_CACHE", uri));
        assertEquals(CacheItem.Status.READY, svc.getCacheItem(uri).status);
        assertFalse(shadowOf(svc).isLastForegroundNotificationAttached());

        // Delete must remove both the file on disk and the cache entry.
        app.startService(action("DELETE", uri));
        h.await(() -> got("DELETED", uri));
        assertFalse(file.exists());
        assertFalse(svc.isCached(uri));
    }

    @Test
    public void refusedMimeTypeAndMissingFileEndInError() {
        // Both downloads run together; the HTML page fails on its content type and the missing
        // file on its 404. Each must end in ERROR with no file at its path and no cached entry.
        String page = base + "page.html";
        String missing = base + "missing.mp3";
        app.startService(action("DOWNLOAD", page));
        app.startService(action("DOWNLOAD", missing));
        h.await(() -> svc.getCacheItem(page).status == CacheItem.Status.ERROR
                && svc.getCacheItem(missing).status == CacheItem.Status.ERROR);

        assertFalse(new File(svc.getFilePath(page)).exists());
        assertFalse(new File(svc.getFilePath(missing)).exists());
        assertFalse(svc.isCached(page) || svc.isCached(missing));
    }

    @Test
    public void aFailedDownloadForACacheFileSwitchedAwayFromStillEndsTheForeground() {
        String missing = base + "missing.mp3";
        // The download is started directly and the cache file switched before it can finish, so
        // its failure arrives while another file is selected; the foreground must still be
        // released.
        svc.download(missing);
        svc.selectFile("other.dat", false);
        h.await(() -> !svc.isPending(missing));
        assertFalse(shadowOf(svc).isLastForegroundNotificationAttached());
    }

    @Test
    public void aStatusChangedWhileASaveRunsIsSavedByTheNextChangesOnlySave() throws IOException {
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        svc.selectFile("saved.dat", false);
        h.pump();
        // Marks the map as changed, so the only-if-changed save below has something to write.
        svc.setStatus(a, CacheItem.Status.DOWNLOADED);
        Intent onlyIfChanged = action("SAVE_CACHE", null).putExtra(X + "extra.ONLY_IF_CHANGED", true);
        h.deliver(onlyIfChanged);
        // The saver writes the file; its SAVED waits on the main thread while b changes.
        h.deliver(shadowOf(app).getNextStartedService());
        h.idleBackground();
        // A short pause separates b's change in time from the write that just finished.
        SystemClock.sleep(5);
        svc.setStatus(b, CacheItem.Status.QUEUED);
        h.pump();
        // The file written by the first save must not hold b, since b changed after the write.
        assertFalse(AudioCacheMap.read(app, "saved.dat").isTracked(b));

        // Cleared so that got("SAVED") can only be met by the second save.
        received.clear();
        h.deliver(onlyIfChanged);
        h.await(() -> got("SAVED", null));
        // The second only-if-changed save must see b's change as unsaved and write QUEUED to the
        // file.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(app, "saved.dat").getStatus(b));
    }

    @Test
    public void saveCacheThenLoadCacheGiveBackTheItems() {
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        svc.selectFile("saved.dat", false);
        h.pump();
        // Gives a a file path, flag, status and position, and b only a status, so the round trip
        // covers each stored field.
        svc.cacheMap.setFilePath(a, svc.cacheMap.generateFilePath(a));
        svc.setFlagged(a, true);
        svc.setStatus(a, CacheItem.Status.DOWNLOADED);
        svc.setPosition(a, 4321);
        svc.setStatus(b, CacheItem.Status.QUEUED);
        app.startService(action("SAVE_CACHE", null).putExtra(X + "extra.ONLY_IF_CHANGED", true));
        h.await(() -> got("SAVED", null));

        // After a restart nothing is held in memory: the load reads the file.
        svc.onDestroy();
        // The map registry is reached through static methods, so it outlives the service
        // instances; clearing it here makes the findMap wait below depend on LOAD_CACHE reading
        // the file.
        AudioCacheService.registerMap("saved.dat", null);
        start();
        app.startService(action("LOAD_CACHE", null).putExtra(X + "extra.FILENAME", "saved.dat"));
        h.await(() -> AudioCacheService.findMap("saved.dat") != null);
        // Selecting the loaded file after the load finishes switches svc to the map the load
        // registered, which the assertions then read.
        svc.selectFile("saved.dat", false);

        CacheItem item = svc.getCacheItem(a);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.flagged);
        assertEquals(svc.cacheMap.generateFilePath(a), svc.getFilePath(a));
        assertEquals(4321, svc.cacheMap.getPosition(a));
        assertEquals(CacheItem.Status.QUEUED, svc.getCacheItem(b).status);
    }

    @Test
    public void mergeAndDeleteLoadFoldsTheOtherFileIntoTheCurrentMapAndDeletesIt() throws IOException {
        String old = base + "old.mp3";
        String both = base + "both.mp3";
        // The other file holds old, flagged and DOWNLOADED, plus both as ERROR; the current map
        // gives both QUEUED before the merge.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFlagged(old, true);
        other.setStatus(old, CacheItem.Status.DOWNLOADED);
        other.setStatus(both, CacheItem.Status.ERROR);
        other.write(app, "other_cache.dat");
        File otherFile = app.getFileStreamPath("other_cache.dat");

        svc.selectFile("current_cache.dat", false);
        h.pump();
        svc.setStatus(both, CacheItem.Status.QUEUED);
        // As the activity asks when it binds the service.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "extra.FILENAME", "other_cache.dat")
                .putExtra(X + "extra.MERGE_AND_DELETE", true));
        // The load is done only when LOADED has arrived and the merged file is gone.
        h.await(() -> got("LOADED", null) && !otherFile.exists());

        assertTrue(svc.isCached(old));
        // both keeps the current map's QUEUED rather than the ERROR from the merged file.
        assertEquals(CacheItem.Status.QUEUED, svc.getCacheItem(both).status);
        // The merge folds into the current map in place: the registry still returns the same map
        // for current_cache.dat.
        assertEquals(svc.cacheMap, AudioCacheService.findMap("current_cache.dat"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "other_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        String uri = base + "elsewhere.mp3";
        // The target path is generated by the service's own map, while the download is recorded in
        // a different cache file.
        String path = svc.cacheMap.generateFilePath(uri);
        // Creates the map's directory before the downloader writes to path.
        new File(svc.cacheMap.getDirectory()).mkdirs();
        // A download the service asked for while "elsewhere.dat" was its cache file.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.TO_PATH", path)
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "elsewhere.dat"));
        h.await(() -> got("DOWNLOADED", uri));

        // Read back from disk: the result must land in elsewhere.dat, and svc's current map must
        // not track the URI at all.
        AudioCacheMap recorded = AudioCacheMap.read(app, "elsewhere.dat");
        assertTrue(recorded.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(uri));
        assertEquals(path, recorded.getFilePath(uri));
        assertFalse(svc.isTracked(uri));
    }
}
