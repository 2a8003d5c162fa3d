/*
 * Downloads run one after another on the service's worker thread, while cancels are recorded from
 * onStartCommand into a concurrent map that the copy loop polls between reads. Each request ends
 * in exactly one of ERROR, CANCELLED or DOWNLOADED, and a download that reaches the copy step
 * first sends DOWNLOADING, then PROGRESS while bytes arrive. A status other than 200 or a refused
 * MIME type ends in ERROR before the target file is opened. onCreate must set the broadcaster
 * before any intent is handled, since every outcome is sent through it.
 */
package com.bellaria.lagunoerhalimahterbaik;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on its worker thread, and reports
 * as local broadcasts. Every broadcast carries back FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT. A download that does not finish leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * The prefix of every extra key, both in requests and in the broadcasts built by result.
     */
    private static final String EXTRA = "com.bellaria.lagunoerhalimahterbaik.extra.";
    private static final String ACTION_CANCEL = "com.bellaria.lagunoerhalimahterbaik.FileDownloader.action.CANCEL";

    /**
     * The latest cancel time of each URI. A download of that URI requested at or before it stops.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set here because onHandleIntent and sendError use it on every
        // request.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, not in the queue, so it reaches the download
        // running in onHandleIntent, which checks it after every read. The queued cancel intent
        // is then ignored.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, so it stops every download of that
            // URI requested up to now. A later cancel of the same URI overwrites the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP gets 0, which is at or before any recorded cancel time, so
        // any cancel ever sent for that URI stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // The MIME type without parameters such as "; charset=utf-8".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Any status but 200 is an error, redirects included; the message carries the code
                // and reason, such as "404 Not Found".
                if (code != HttpURLConnection.HTTP_OK) {
                    sendError(intent, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                } else if (refused != null && refused.contains(type)) {
                    sendError(intent, getString(R.string.download_refused_type, type));
                } else {
                    // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES
                    // can be -1 in PROGRESS broadcasts.
                    long total = connection.getContentLength();
                    long done = 0;
                    // Starting at 0 makes the first read always send a PROGRESS broadcast.
                    long lastReport = 0;
                    broadcaster.sendBroadcast(result("DOWNLOADING", intent));
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        // The cancel check comes before each read, so a cancel is seen only
                        // between reads; a read that blocks delays it.
                        while (!isCancelled(fromUri, timestamp) && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            done += count;
                            // Progress goes out at most every half second.
                            if (System.currentTimeMillis() - lastReport >= 500) {
                                lastReport = System.currentTimeMillis();
                                broadcaster.sendBroadcast(result("PROGRESS", intent)
                                        .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                        .putExtra(EXTRA + "TOTAL_BYTES", total));
                            }
                        }
                    }
                    // Checked again after both streams are closed, so the file is deleted only
                    // once the output is released. A cancel that lands after the last read still
                    // turns the finished download into CANCELLED.
                    if (isCancelled(fromUri, timestamp)) {
                        file.delete();
                        broadcaster.sendBroadcast(result("CANCELLED", intent));
                    } else {
                        broadcaster.sendBroadcast(result("DOWNLOADED", intent));
                    }
                }
            } finally {
                // Runs for the error branches too, so every response is disconnected.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, from opening the connection through the copy, deletes the partial
            // file; e.toString() puts the exception class before its message.
            file.delete();
            sendError(intent, getString(R.string.download_failed, e.toString()));
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A download requested at 1000 is stopped by a cancel at 1500 (1000 <= 1500), but one
        // requested at 2000 is not.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void sendError(Intent request, String message) {
        broadcaster.sendBroadcast(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private Intent result(String event, Intent request) {
        // The action differs per event, so receivers can register for each outcome separately.
        Intent intent = new Intent("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a missing extra stays null.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }
}
