/*
 * Exercises a track's long-press menu end to end on the screen that launch opens. Each test
 * launches the app through StartApp with a SystemHarness, picks an entry with choose, and then
 * awaits the visible effect in a dialog, a toast, a system setting or the cache service's state.
 * setUp marks storage mounted, fills a 30000-byte pattern, starts an HTTP server on a free
 * loopback port and makes it the default proxy for every URI, so the app's requests for
 * localhost:8080 land in serve. serve counts status-page requests and can hold a download after
 * its first 100 bytes until a latch opens, which lets a test act while the download is running.
 */
package com.bellaria.lagunoerhalimahterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import java.net.ProxySelector;

import java.net.URI;
import java.nio.file.Files;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A track's context menu on the launcher-started screen, with its services joined by the system's
 * part: track info (job 7), ringtone (job 8) and the cache actions with the scan (job 12). The
 * app's localhost URIs reach a local server standing in as their proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {
    /**
     * Cache key of the file row's track; the server answers its path /audio/sample.ogg with the
     * audio pattern.
     */
    private static final String FILE = "http://localhost:8080/audio/sample.ogg";
    /**
     * Row positions on the launched screen: an asset track, a downloadable file track and a live
     * stream, which the menus and expected texts rely on.
     */
    private static final int ASSET_ROW = 0, FILE_ROW = 3, STREAM_ROW = 4;

    /**
     * Captured at construction, before setUp replaces it, so tearDown can restore the JVM-wide
     * selector for later tests.
     */
    private final ProxySelector defaultProxy = ProxySelector.getDefault();
    /**
     * setUp fills it with each index cast to byte, so index 300 holds 44; a copy with bytes
     * missing or out of order fails the comparison.
     */
    private final byte[] audio = new byte[30000];
    /**
     * Counted so a test can show that a failed status page is fetched only once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Volatile because serve reads it on the server's threads while the test thread sets it.
     */
    private volatile int statusCode = 200;
    /**
     * Null lets downloads run straight through; when a test sets a latch, the body is held after
     * 100 bytes until the latch counts down.
     */
    private volatile CountDownLatch gate;
    private HttpServer server;
    private SystemHarness system;
    private AudioCacheService cache;
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        // The device's part: mounted storage and the loopback server for every URI.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers no map under the shared cache file name, so a map registered by an earlier
        // test does not carry over.
        AudioCacheService.registerMap("audio_cache.dat", null);
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; the proxy, not the URI's port, decides where
        // requests go.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        system = new SystemHarness().bindable(AudioService.class).bindableFor(AudioCacheService.class,
                "com.bellaria.lagunoerhalimahterbaik.AudioCache.action.START");
        // The same instance the harness delivers intents to, so the tests can read its state
        // directly.
        cache = system.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(defaultProxy);
        // Opening the gate lets a handler still blocked mid-download finish, instead of waiting
        // out its 10-second limit.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            statusRequests.incrementAndGet();
            // The stream test expects 12 and 30 to fill the listeners line, 128 the bitrate line,
            // and the last field to end the title.
            byte[] page = "<html><body>12,1,40,100,30,128,Evening Song</body></html>".getBytes();
            // statusCode lets a test turn the same page into an error response while the request
            // is still counted.
            exchange.sendResponseHeaders(statusCode, page.length);
            exchange.getResponseBody().write(page);
        } else if (path.equals("/audio/sample.ogg")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream out = exchange.getResponseBody();
            // The first 100 bytes are flushed before the gate, so the client has data in hand when
            // halfSent fires.
            out.write(audio, 0, 100);
            out.flush();
            if (gate != null) {
                halfSent.countDown();
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            out.write(audio, 100, audio.length - 100);
        } else {
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private void launch() throws Exception {
        activity = StartApp.launch(system).get();
    }

    private void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks the context entry; false when it is not offered. */
    private boolean choose(int row, int entry) {
        // rows idles and lays out the window first; the long click then opens the context menu as
        // an AlertDialog, which is shown after the main looper idles.
        StartApp.rows(activity).getChildAt(row).performLongClick();
        idleMain();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their visible title against the string resource, so an entry
            // the app does not offer for this track is simply not found.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(activity.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
                idleMain();
                return true;
            }
        }
        // The unused menu is dismissed so that it is not left showing when the entry is absent.
        menu.dismiss();
        return false;
    }

    private boolean chooseInfo(int row) {
        return choose(row, R.string.audio_context_menu_track_info);
    }

    /** A view of the track info dialog while it is shown, else null. */
    private TextView info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be the context menu or a dismissed info dialog; only a showing
        // dialog whose layout holds the id yields a view.
        return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
    }

    /** Whether the progress dialog is still kept; removing it is what takes it down. */
    private boolean progressShown() {
        // Looks up the managed dialog in the activity's shadow, which keeps it until the activity
        // removes it.
        return shadowOf(activity).getDialogById(3) != null;
    }

    private void deliverStarts() {
        Intent intent;
        // Unlike pump, this idles no looper between intents, so nothing waits on the downloader's
        // worker while it is blocked on the gate.
        while ((intent = shadowOf(system.app).getNextStartedService()) != null) {
            system.deliver(intent);
        }
    }

    // Job 7: track info.

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The device's part: the retriever finds these tags in the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every asset descriptor maps to the same data source key, so the metadata added below is
        // found whatever asset the app opens.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Three Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        launch();

        assertTrue(chooseInfo(ASSET_ROW));
        // The artist line is awaited because the tags arrive from background work, while the title
        // comes from the track itself.
        system.await(() -> info(R.id.artist_text) != null);
        assertEquals("Low Tone", info(R.id.title_text).getText().toString());
        assertEquals("Tone Maker", info(R.id.artist_text).getText().toString());
        assertEquals("Three Tones", info(R.id.album_text).getText().toString());
        assertEquals("2024", info(R.id.year_text).getText().toString());
        // The progress dialog must be removed again once the info is shown.
        assertFalse(progressShown());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusLines() throws Exception {
        launch();
        // The dialog is kept once made, so the stream's lines must replace the asset's.
        assertTrue(chooseInfo(ASSET_ROW));
        system.await(() -> info(R.id.title_text) != null);
        assertEquals("Low Tone", info(R.id.title_text).getText().toString());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();

        assertTrue(chooseInfo(STREAM_ROW));
        // The status line is filled from the loopback status page, which is reached through the
        // proxy.
        system.await(() -> info(R.id.shoutcast_text) != null);
        String status = info(R.id.shoutcast_text).getText().toString();
        assertTrue(status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(activity.getString(R.string.metadata_current_listeners, 12, 30)));
        assertTrue(status.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(info(R.id.title_text).getText().toString().endsWith("Evening Song"));
        assertFalse(progressShown());
    }

    @Test
    public void aFailedStatusPageEndsWithTheToastAndIsNotAskedAgain() throws Exception {
        // The page is still sent with its body, but the 404 status is what the app must treat as a
        // failure.
        statusCode = 404;
        launch();
        assertTrue(chooseInfo(STREAM_ROW));
        system.await(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progressShown());
        // One request so far; the lines below show that the failure is remembered rather than
        // retried.
        assertEquals(1, statusRequests.get());

        // The next ask opens at once with the title and description alone.
        assertTrue(chooseInfo(STREAM_ROW));
        // No fetch happens this time, so the dialog is already showing without an await, and its
        // status view is gone.
        assertEquals("Local Radio", info(R.id.title_text).getText().toString());
        assertEquals(TextView.GONE, info(R.id.shoutcast_text).getVisibility());
        assertFalse(progressShown());
        assertEquals(1, statusRequests.get());
    }

    // Job 8: ringtone.

    @Test
    public void ringtoneFollowsThePermissionFlowAndRefusesALiveStream() throws Exception {
        launch();
        int ringtone = R.string.audio_context_menu_ringtone;
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // WRITE_SETTINGS is granted from the start, so only the storage permission drives this
        // flow.
        shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // The rationale flag makes the screen show its explanation dialog before it asks for the
        // permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);

        // With a rationale the dialog explains; its OK asks, and a denial sets nothing.
        assertTrue(choose(ASSET_ROW, ringtone));
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        // Request code 1 is the one passed back to onRequestPermissionsResult just below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric does not answer the request itself, so the test calls the result callback
        // with a denial.
        activity.onRequestPermissionsResult(1, new String[] {storage}, new int[] {PackageManager.PERMISSION_DENIED});
        // Pumping delivers any start the app made; the ringtone setting staying null shows that
        // nothing set it.
        system.pump();
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        // Granted, the track becomes the default ringtone.
        shadowOf(system.app).grantPermissions(storage);
        // With storage now granted, the choice goes straight to the service without the rationale.
        assertTrue(choose(ASSET_ROW, ringtone));
        system.await(() -> Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE) != null);

        // The live stream row still offers the entry, but picking it only shows a toast naming the
        // ringtone.
        assertTrue(choose(STREAM_ROW, ringtone));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    // Job 12: cache actions and the scan.

    @Test
    public void downloadRewindDeleteAndCancelActOnTheCachedTrack() throws Exception {
        launch();
        // No download entry is offered for an asset track.
        assertFalse(choose(ASSET_ROW, R.string.audio_context_menu_download));
        assertTrue(choose(FILE_ROW, R.string.audio_context_menu_download));
        // The download runs on the cache service's worker; await keeps pumping until the status
        // reaches DOWNLOADED.
        system.await(() -> cache.getCacheItem(FILE).status == CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getFilePath(FILE));
        // The file on disk must equal all 30000 served bytes.
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // Once the track is downloaded, the download entry is no longer offered.
        assertFalse(choose(FILE_ROW, R.string.audio_context_menu_download));

        // A saved position is offered for rewinding and reset by it.
        cache.setPosition(FILE, 5000);
        // Rewind is offered while a position of 5000 is saved, and picking it resets the position
        // to 0, after which rewind is no longer offered.
        assertTrue(choose(FILE_ROW, R.string.audio_context_menu_rewind));
        assertEquals(0, cache.getCacheItem(FILE).position);
        assertFalse(choose(FILE_ROW, R.string.audio_context_menu_rewind));

        assertTrue(choose(FILE_ROW, R.string.audio_context_menu_delete_download));
        system.await(() -> !file.exists() && !cache.isCached(FILE));

        // A running download is offered for cancelling and stops without a file. Intents are
        // delivered one by one: pumping would wait for the downloader's busy worker thread.
        gate = new CountDownLatch(1);
        // With the gate set, the server holds the body after 100 bytes, so the download stays in
        // progress.
        assertTrue(choose(FILE_ROW, R.string.audio_context_menu_download));
        deliverStarts();
        // halfSent confirms that the request reached the server and the first bytes went out.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // The status is polled with only the main looper idled, since the worker is blocked on the
        // server's read.
        while (cache.getCacheItem(FILE).status != CacheItem.Status.DOWNLOADING) {
            idleMain();
        }
        assertTrue(choose(FILE_ROW, R.string.audio_context_menu_cancel_download));
        // Delivers the cancel intent while the download is still held.
        deliverStarts();
        // Opening the gate lets the blocked handler finish, so the download can end as cancelled.
        gate.countDown();
        system.await(() -> cache.getCacheItem(FILE).status == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());
    }

    @Test
    public void onBindTheActivitysCacheFileIsMergedAndTheScanResetsAStalePlayingStatus() throws Exception {
        // Left by an earlier run: the screen's own cache file, and a track marked playing in the
        // shared map although nothing plays.
        String other = "http://localhost:8080/audio/other.ogg";
        // Written under the screen's own cache file name before launch, holding a position for a
        // track that the shared map lacks.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPosition(other, 1234);
        own.write(system.app, "Audio598092_cache.dat");
        AudioCacheMap shared = new AudioCacheMap(null);
        // A PLAYING status while nothing plays is what the scan must reset to STOPPED.
        shared.setStatus(FILE, CacheItem.Status.PLAYING);
        AudioCacheService.registerMap("audio_cache.dat", shared);

        launch();
        // Both must hold together: the position 1234 merged from the screen's file, and the stale
        // PLAYING reset to STOPPED.
        system.await(() -> cache.getCacheItem(other).position == 1234
                && cache.getCacheItem(FILE).status == CacheItem.Status.STOPPED);
        // Once its contents are merged, the screen's own file is removed.
        system.await(() -> !system.app.getFileStreamPath("Audio598092_cache.dat").exists());
        // After the merge, the service works on the shared file name.
        assertEquals("audio_cache.dat", cache.currentFilename);
    }
}
