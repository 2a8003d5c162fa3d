/*
 * Tests the playlist manager service and Playlist navigation under Robolectric. listen() clears
 * the shared playlist and records each manager broadcast. run() starts an intent, waits until the
 * status stored for the app equals the expected PlaylistState, then idles. serveAppPlaylist makes
 * the local server the default proxy, so requests for the app's remote playlist URL reach it;
 * stopServer restores the proxy and stops the server. Tests cover expanding, saving and loading;
 * stale and missing files; saving without a playlist; a cancel during a fetch; remote lists that
 * cannot be fetched; and next and previous under the shuffle and repeat modes.
 */
package com.bellaria.lagunoerhalimahterbaik;

import static com.bellaria.lagunoerhalimahterbaik.Audio598092_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import java.net.ProxySelector;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PATH = "Audio598092/playlist_1038299_875146_598092";
    private static final String FILE = "Audio598092_playlist.json";
    /**
     * One entry titled by #EXTINF and one absolute-path entry without it, separated by a blank
     * line; the tests expect the second to take its file name, two.ogg, as its title.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:5,First Song\none.ogg\n\n/other/two.ogg\n";

    private final SystemHarness system = new SystemHarness();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Captured when the test instance is created, so stopServer can put it back after
     * serveAppPlaylist changes it.
     */
    private final ProxySelector defaultProxy = ProxySelector.getDefault();
    private HttpServer server;

    @Before
    public void listen() {
        // The shared playlist is static, so a value left by an earlier test is cleared here.
        Audio598092_PlaylistManager.setSharedPlaylist(null);
        IntentFilter filter = new IntentFilter(BCAST_PLAYLIST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BCAST_PLAYLIST_NOT_LOADED, BCAST_PLAYLIST_EXPANDED, BCAST_PLAYLIST_SAVED, BCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        ProxySelector.setDefault(defaultProxy);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves every path through the handler; returns the server's base URL. */
    private String serve(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The app's remote playlist URL is answered by the local server, standing in as its proxy. */
    private void serveAppPlaylist(HttpHandler handler) throws IOException {
        serve(handler);
        // ProxySelector.of sends every proxied request to this address, so the server answers
        // whatever host the playlist URL names.
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
    }

    /** The playlist the screen hands to the manager before asking it to expand. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
        builder.path = PATH;
        return builder.build();
    }

    private Intent intent(String action) {
        return new Intent(action, null, system.app, Audio598092_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE);
    }

    private Intent expandIntent() {
        return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio598092_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio598092_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio598092_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio598092_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void run(Intent intent, PlaylistState end) {
        system.app.startService(intent);
        // The status is read from stored state, not from broadcasts; the idle that follows lets
        // the resulting broadcasts arrive.
        system.await(() -> getStatus(system.app) == end);
        system.idle();
    }

    private void assertLast(String action, String status) {
        Intent last = heard.get(heard.size() - 1);
        // Action and status are compared as one list, so a failure shows both.
        assertEquals(Arrays.asList(action, status), Arrays.asList(last.getAction(), last.getStringExtra(EXTRA_STATUS)));
    }

    /**
     * Two playlists count as equal here when all twelve listed fields are equal, including the
     * item and shuffle-order lists.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.name, p.path, p.title, p.folder, p.shuffleMode, p.updateMode,
                p.repeatMode, p.activityName, p.items, p.shuffleOrder, p.getCurrentIndex());
    }

    @Test
    public void expandBuildsTheAppsTracksWithTheRemotePlaylistThenSavesAndLoadsIt() throws Exception {
        serveAppPlaylist(exchange -> respond(exchange, 200, M3U));
        Audio598092_PlaylistManager.setSharedPlaylist(screenPlaylist());

        run(expandIntent(), PlaylistState.SAVED);

        Playlist expanded = getSharedPlaylist();
        assertEquals(Arrays.asList(BCAST_PLAYLIST_EXPANDED, BCAST_PLAYLIST_SAVED),
                Arrays.asList(heard.get(0).getAction(), heard.get(1).getAction()));
        assertEquals(PATH, heard.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PATH, expanded.folder);
        String[] files = system.app.getResources().getStringArray(R.array.Audio598092_track_files);
        String[] types = system.app.getResources().getStringArray(R.array.Audio598092_track_types);
        // Rows before the first PLAYLIST row keep their file and type. That row is replaced by the
        // two M3U entries, giving one more track than rows: three rows with PLAYLIST last would
        // expand to four.
        int remote = Arrays.asList(types).indexOf("PLAYLIST");
        assertEquals(files.length + 1, expanded.getTrackCount());
        for (int i = 0; i < remote; i++) {
            assertEquals(files[i], expanded.getUri(i));
            assertEquals(AudioItem.Type.valueOf(types[i]), expanded.getItem(i).type);
        }
        AudioItem first = expanded.getItem(remote);
        // one.ogg is resolved against the remote playlist's URL.
        assertEquals(new URL(new URL(files[remote]), "one.ogg").toString(), first.uri);
        assertEquals(Arrays.asList("First Song", AudioItem.Type.FILE), Arrays.asList(first.title, first.type));
        assertEquals("two.ogg", expanded.getItem(remote + 1).title);
        assertTrue(new File(system.app.getFilesDir(), FILE).exists());

        // Loading the saved file must yield a new Playlist whose fields all match the expanded
        // one.
        run(intent(ACTION_LOAD), PlaylistState.FRESH);

        assertLast(BCAST_PLAYLIST_LOADED, null);
        assertNotSame(expanded, getSharedPlaylist());
        assertEquals(fields(expanded), fields(getSharedPlaylist()));
    }

    @Test
    public void loadRefusesAnOldFileAndReportsAMissingOne() throws Exception {
        Audio598092_PlaylistManager.setSharedPlaylist(screenPlaylist());
        run(intent(ACTION_SAVE), PlaylistState.SAVED);
        File file = new File(system.app.getFilesDir(), FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 2 * 86400000 ms is two days; the file's timestamp is moved back by that much, and
        // loading it must report STALE.
        long twoDaysAgo = saved.getLong("timestamp") - 2 * 86400000L;
        Files.write(file.toPath(), saved.put("timestamp", twoDaysAgo).toString().getBytes(StandardCharsets.UTF_8));

        run(intent(ACTION_LOAD), PlaylistState.STALE);
        assertLast(BCAST_PLAYLIST_NOT_LOADED, "STALE");

        run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "missing.json"), PlaylistState.NOT_FOUND);
        assertLast(BCAST_PLAYLIST_NOT_LOADED, "NOT_FOUND");
    }

    @Test
    public void aBusyStatusLeftByAnEndedProcessDoesNotKeepTheScreenWaiting() throws Exception {
        // Leaves EXPANDING in the manager's preferences, as an ended process would; the test
        // passes only if launch returns.
        system.app.getSharedPreferences("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistState.EXPANDING.name()).commit();
        // launch waits for the list's rows.
        StartApp.launch(system.bindable(AudioService.class).bindableFor(AudioCacheService.class,
                "com.bellaria.lagunoerhalimahterbaik.AudioCache.action.START"));
    }

    @Test
    public void saveWithoutAPlaylistEndsInError() {
        // listen() left no shared playlist, so the save must end in ERROR_SAVING and write no
        // file.
        run(intent(ACTION_SAVE), PlaylistState.ERROR_SAVING);

        assertLast(BCAST_ERROR, "ERROR_SAVING");
        assertFalse(new File(system.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelDuringAnExpansionEndsCancelled() throws Exception {
        // fetching signals that the server has the request; release holds the response for up to
        // 10 s, so the cancel arrives while the fetch is blocked.
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serveAppPlaylist(exchange -> {
            fetching.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            respond(exchange, 200, M3U);
        });
        Playlist original = screenPlaylist();
        Audio598092_PlaylistManager.setSharedPlaylist(original);

        system.deliver(expandIntent());
        assertTrue(fetching.await(10, TimeUnit.SECONDS));
        system.deliver(intent(ACTION_CANCEL));
        release.countDown();
        system.await(() -> getStatus(system.app) == PlaylistState.CANCELLED_EXPANDING);
        system.idle();

        // A cancelled expansion sends exactly one broadcast, an error naming the playlist, and
        // keeps the same playlist instance without saving.
        assertEquals(1, heard.size());
        assertLast(BCAST_ERROR, "CANCELLED_EXPANDING");
        assertEquals(PATH, heard.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertSame(original, getSharedPlaylist());
        assertFalse(new File(system.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void expansionLeavesOutARemotePlaylistThatCannotBeFetched() throws Exception {
        // Only /list.m3u answers 200; every other path gets 404, with the M3U body sent in both
        // cases.
        String base = serve(exchange -> respond(exchange, exchange.getRequestURI().getPath().equals("/list.m3u") ? 200 : 404, M3U));

        // The unreachable Gone row is dropped, the asset row stays, and List expands into two
        // items that take the row's description.
        Playlist p = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[] {base + "/gone.m3u", "a.ogg", base + "/list.m3u"}, new String[] {"Gone", "A", "List"},
                new String[] {"", "", "From the list"}, new String[] {"PLAYLIST", "ASSET", "PLAYLIST"}).build();

        assertEquals(Arrays.asList("a.ogg", base + "/one.ogg", base + "/other/two.ogg"),
                Arrays.asList(p.getUri(0), p.getUri(1), p.getUri(2)));
        assertEquals(3, p.getTrackCount());
        assertEquals("From the list", p.getItem(2).description);
    }

    /** Asserts whether a move happened and where it left the playlist. */
    private static void moved(Playlist p, boolean result, boolean expected, int index) {
        // Compares the move result and the index together, so a failure shows both.
        assertEquals(Arrays.asList(expected, index), Arrays.asList(result, p.getCurrentIndex()));
    }

    @Test
    public void nextAndPreviousFollowTheShuffleAndRepeatModes() {
        String[] three = {"a", "b", "c"};
        Playlist p = new Playlist.PlaylistBuilder("id", "name")
                .setTracks(three, three, three, new String[] {"ASSET", "ASSET", "ASSET"}).build();
        Playlist.AdvanceMode manual = Playlist.AdvanceMode.MANUAL;
        Playlist.AdvanceMode ended = Playlist.AdvanceMode.AUTOMATIC;

        // OFF: stops at either end
        moved(p, p.next(manual), true, 1);
        moved(p, p.next(ended), true, 2);
        moved(p, p.next(ended), false, 2);
        p.setCurrentIndex(0);
        moved(p, p.previous(), false, 0);
        // ALL_TRACKS: wraps round both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        moved(p, p.previous(), true, 2);
        moved(p, p.next(ended), true, 0);
        // ONE_TRACK: a track that ended stays, a manual move moves
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        moved(p, p.next(ended), true, 0);
        moved(p, p.next(manual), true, 1);
        // SHUFFLE walks the shuffle order
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        moved(p, p.previous(), false, 2);
        moved(p, p.next(manual), true, 0);
        moved(p, p.next(ended), true, 1);
        moved(p, p.next(ended), false, 1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        moved(p, p.next(ended), true, 2);
        moved(p, p.previous(), true, 1);
    }
}
