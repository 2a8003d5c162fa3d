package com.bellaria.lagunoerhalimahterbaik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the stream's host and port. Its body
 * holds seven comma-separated fields: current listeners, stream status, peak listeners, maximum
 * listeners, unique listeners, bitrate and song title (which may itself hold commas).
 */
public class StreamInfoTask extends TrackMetadataTask<String> {

    /**
     * Hears the outcome on the main thread, never after cancel. errorType is -1 when the page
     * could not be read, -3 when it was read but was no status page, and -2 for a bad stream URI;
     * statusPageUrl is the status page's URL (null for a bad stream URI).
     */
    public interface TrackListener {
        void onLoaded(StreamInfo metadata);

        void onError(String statusPageUrl, int errorType);
    }

    private final TrackListener trackListener;
    private String statusUrl;
    private int errorType;

    public StreamInfoTask(Listener listener, TrackListener trackListener) {
        super(listener);
        this.trackListener = trackListener;
    }

    /**
     * The status page of a live stream, 7.html at its host and port; null for a bad stream URI.
     */
    static String statusPageUrl(String streamUri) {
        try {
            URL url = new URL(streamUri);
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            return "http://" + url.getHost() + ":" + port + "/7.html";
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String page;
        statusUrl = statusPageUrl(params[0]);
        if (statusUrl == null) {
            errorType = -2;
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusUrl).openConnection();
            // A Shoutcast server sends the stream itself, not the page, to a client that is no
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                page = out.toString("ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorType = -1;
            return null;
        }

        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            errorType = -3;
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorType = -3;
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (trackListener != null) {
            if (result != null) {
                trackListener.onLoaded((StreamInfo) result);
            } else {
                trackListener.onError(statusUrl, errorType);
            }
        }
        super.onPostExecute(result);
    }
}
