/*
 * Tests two AsyncTask metadata loaders under Robolectric. StreamInfoTask is run against a local
 * server whose /7.html answers with a chosen status code and body, while the test hands the task a
 * /stream URI on the same server. MetadataTask reads the tags that ShadowMediaMetadataRetriever
 * holds for a URI. Both tasks report through heard, which collects the result callback as well as
 * the TrackListener's onLoaded and onError in the order they are called. run() executes a task and
 * waits until its status is FINISHED.
 */
package com.bellaria.lagunoerhalimahterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    private final SystemHarness system = new SystemHarness();
    /**
     * Order matters to the assertions: the tests expect the listener's entry first and the task
     * result second.
     */
    private final List<Object> heard = new ArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A status server whose 7.html answers with the given code and body; returns a stream URI. */
    private String serve(int code, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Encoded as ISO-8859-1, and the byte count is sent as the Content-Length.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // No handler serves /stream; the tests show the task asking for /7.html on the same host
        // and port instead.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private StreamInfoTask streamTask() {
        // heard::add takes the task's result, which comes after the listener's call.
        return new StreamInfoTask(heard::add, new StreamInfoTask.TrackListener() {
            @Override
            public void onLoaded(StreamInfo metadata) {
                heard.add("loaded");
            }

            @Override
            public void onError(String trackInfo, int errorType) {
                heard.add(errorType + " " + trackInfo);
            }
        });
    }

    private List<Object> run(AsyncTask<String, Void, TrackMetadata> task, String uri) {
        task.execute(uri);
        system.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return heard;
    }

    @Test
    public void statusPageGivesItsSevenFields() throws Exception {
        // The seven fields are comma-separated: 12 current, status 1, 40 peak, 100 max, 30 unique,
        // 128 bitrate. The title keeps its own comma, so everything after the sixth comma is the
        // song title.
        String uri = serve(200, "<html><body>12,1,40,100,30,128,Song, Part 2</body></html>");
        run(streamTask(), uri);
        assertEquals("loaded", heard.get(0));
        StreamInfo info = (StreamInfo) heard.get(1);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(30, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, Part 2", info.getSongTitle());
    }

    @Test
    public void malformedPageReportsItsErrorType() throws Exception {
        // A body without the fields yields error type -3 with the status-page URI, then a null
        // result.
        String uri = serve(200, "<html><body>Not a status page</body></html>");
        run(streamTask(), uri);
        assertEquals("-3 " + uri.replace("/stream", "/7.html"), heard.get(0));
        assertNull(heard.get(1));
    }

    @Test
    public void remoteTrackGivesTheRetrieversTags() throws Exception {
        // Port 1 is never contacted; the shadow retriever supplies the tags, and album, which has
        // no tag here, comes back as the empty string.
        String uri = "http://127.0.0.1:1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        TrackMetadata remote = (TrackMetadata) run(new MetadataTask(heard::add), uri).get(0);
        assertEquals("Song", remote.getSongTitle());
        assertEquals("Artist", remote.artist);
        assertEquals("", remote.album);
    }
}
