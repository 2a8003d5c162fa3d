package com.bellaria.lagunoerhalimahterbaik;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the selected one: action SET_DOWNLOADED
 * marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * the file's, else a new one) and saves it. It is started in the foreground. Broadcasts SAVED with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or CANCELLED or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.bellaria.lagunoerhalimahterbaik.extra.";

    /**
     * Set when the service is destroyed; an update that has not been written is then skipped.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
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
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setFilePath(key, path);
                map.setFlagged(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.bellaria.lagunoerhalimahterbaik.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
