package com.bellaria.lagunoerhalimahterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files. It is started in the foreground. Broadcasts SAVED, CANCELLED or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set when the service is destroyed; a write that has not begun is then skipped, one that has
     * begun is left to finish.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered with startForeground. The channel is the
        // one AudioCacheService creates; the id differs from the other services' notifications.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.bellaria.lagunoerhalimahterbaik.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
