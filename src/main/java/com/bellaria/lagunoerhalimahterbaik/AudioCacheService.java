/*
 * Keeps the item map of the selected cache file and drives the download, save, load and update
 * services around it, talking to them only through local broadcasts. Commands arrive in
 * onStartCommand or through the public methods and start FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater with intents; their results return to the four receivers
 * registered in onCreate, which update the map, the pending key set and the active download count,
 * then rebroadcast AudioCache events. Each map status change stamps lastStatusTime, and a
 * confirmed save copies its start time into lastSavedTime, so comparing the two tells whether
 * another save is due. Maps are also kept by cache filename in a static table that findMap reads,
 * and when the last active download ends the service saves if dirty and leaves the foreground.
 */
package com.bellaria.lagunoerhalimahterbaik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides serving bound clients, it acts as the CacheStatusSource whose per-key accessors delegate
 * to whichever map is current in cacheMap.
 */
public class AudioCacheService extends Service implements CacheStatusSource {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so the name-to-map table outlives any one service instance; registerMap creates it
     * on first use, and findMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stays empty until selectFile runs; it is the default name for SAVE_CACHE and LOAD_CACHE, and
     * download events compare their AUDIO_CACHE_FILENAME extra with it to decide whether they
     * belong to the current map.
     */
    String currentFilename = "";
    /**
     * Only queuedFilename gets "" here; onCreate sets the other two to "" when it registers their
     * receivers. savingFilename and loadingFilename name the save and load in progress, so a
     * second request for the same name is dropped, and queuedFilename names a load to start once
     * the running save reports back.
     */
    private String savingFilename, loadingFilename, queuedFilename = "";
    private CacheStatusSource.StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by startDownload that have not yet ended; each terminal event for
     * one of ours takes one off, and the count is clamped at zero before the service leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Keys with a download under way, kept null rather than empty so isPending can answer false
     * without a lookup; each removal site sets it back to null once the last key is gone.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock milliseconds, all starting at 0: lastStatusTime is the last map status change,
     * savingTime the start of the newest save, and lastSavedTime the start of the last save
     * confirmed by SAVED.
     */
    private long lastSavedTime, lastStatusTime, savingTime;
    /**
     * Set in onCreate; every event this service sends or receives passes through it, so none of
     * them leaves the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /*
     * Reports the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onFileDeleted(String key, String filePath, boolean success) {
            // On success listeners get a DELETED event with the key and path; on failure an ERROR
            // event carries the key and the formatted unable-to-delete message.
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /*
     * The cache items of the currently selected cache file.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /*
     * Any time the cacheMap changes status, we receive this listener call.
     */
    private CacheStatusSource.StatusListener statusChangeListener = new CacheStatusSource.StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            // This stamp is what makes hasPendingChanges report the map dirty, so any status
            // change made through the map leads to a later save.
            lastStatusTime = System.currentTimeMillis();

            /*
             * Broadcast to local listeners that the state changed.
             */
            Intent intent = new Intent();
            // The new status travels as its enum name string, and the item key goes under the FILE
            // extra rather than FROM_URI.
            intent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.STATUS", newStatus.name());
            intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILE", key);

            /*
             * Broadcasts are scoped so that other apps cannot intercept them.
             */
            localBroadcastManager.sendBroadcast(intent);

            /*
             * Notify the normal interface of the status change.
             */
            if (statusListener != null) {
                // The external listener is told after the broadcast has gone out and only if one
                // is set; it receives the same key and status.
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Android creates services through a public no-argument constructor, so all setup is done in
     * onCreate instead.
     */
    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Hands ConnectivityUtils the application context rather than this service, so the
        // reference it keeps does not hold on to this service instance.
        ConnectivityUtils.appContext = getApplicationContext();
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8.0 on; this "audio_cache" channel is the one
        // getNotificationBuilder posts to, and low importance with lights, vibration and badge off
        // keeps download notices quiet and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already made a map with only the delete listener; this replaces a
        // missing map or the EMPTY sentinel, and the next line attaches the status listener that
        // the initializer could not set.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is created and registered only once per instance; onDestroy unregisters it
        // and nulls the field, so a later onCreate on a new instance registers afresh.
        if (downloaderReceiver == null) {
            // Downloader events: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR, all with
            // the default category that the senders add.
            IntentFilter filter = new IntentFilter("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.lagunoerhalimahterbaik.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress; startSaver refuses a name equal to this one,
                // and the saver receiver only acts on results whose filename matches it.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.lagunoerhalimahterbaik.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress; startLoader and the loader receiver compare
                // names against this value.
                loadingFilename = "";
            }
        }
        // Updater events report whether a download for a non-current cache file was recorded in
        // that file.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.lagunoerhalimahterbaik.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only need the service created, which onCreate has already done before
        // this method runs.
        if (action.equals("com.bellaria.lagunoerhalimahterbaik.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.bellaria.lagunoerhalimahterbaik.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache file; if both are
            // empty the name stays empty and startSaver ignores it.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save happens only when a status changed after the last
            // save began.
            if (!intent.getBooleanExtra("com.bellaria.lagunoerhalimahterbaik.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.bellaria.lagunoerhalimahterbaik.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                // Same fallback as for saving; startLoader then skips an empty name or one that is
                // already loading.
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.bellaria.lagunoerhalimahterbaik.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.bellaria.lagunoerhalimahterbaik.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI");
            // The boolean result of startDownload is not used here; OVERWRITE and AUTOPLAY default
            // to false and AUTOPLAY_INTENT may be null.
            startDownload(fromUri,
                    intent.getBooleanExtra("com.bellaria.lagunoerhalimahterbaik.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.bellaria.lagunoerhalimahterbaik.AudioCache.action.DELETE")) {
            // Removes the cached file for the URI given under FROM_URI, following the rules in
            // deleteCachedFile.
            deleteCachedFile(intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart this service
        // until another start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Saves under currentFilename only when a status changed after the last confirmed save began;
     * with an empty current name startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Unlike saveIfChanged, this saves whether or not anything changed, under any name the caller
     * gives.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // The request is dropped when the name is empty, the map is null, or a save of the same
        // name is still running; it is not queued for later.
        if ((filename != null && filename.length() > 0) && (map != null) && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            /*
             * Keep the map by name.
             */
            registerMap(filename, map);
            /*
             * Pass the filename.
             */
            intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME", filename);
            savingFilename = filename;
            // The start time, not the finish, becomes lastSavedTime when SAVED arrives, so changes
            // made during the save still count as unsaved.
            savingTime = System.currentTimeMillis();
            /*
             * Run as a foreground service.
             */
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String filename) {
        // A request for the name already loading is ignored; loadingFilename is cleared again by
        // the loader receiver when that load ends.
        if ((filename != null && filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            /*
             * Set the filename.
             */
            intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME", filename);
            loadingFilename = filename;
            /*
             * Run as a background service.
             */
            startService(intent);
            // Starting the queued name here means the saver receiver will not start it a second
            // time when the save ends.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Keeps or removes the map registered under a name; empty or null names are ignored, and a
     * null map removes the entry because ConcurrentHashMap does not accept null values.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    public static AudioCacheMap findMap(String name) {
        // Returns null for a null or empty name and before any map has been registered.
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        } else {
            return null;
        }
    }

    /**
     * If no map is registered under the name, an empty one is registered and made current at once
     * and the loader is started; when its LOADED arrives for the same current name, this runs
     * again with keepOldItems true and merges the items gathered meanwhile into whatever map is
     * then registered under that name.
     */
    final void selectFile(String filename, boolean keepOldItems) {
        AudioCacheMap map = findMap(filename);
        /*
         * Use the loaded map, creating a new one if necessary.
         */
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusChangeListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // A map found by name may have been made without this service's listeners, so both are
            // attached before it becomes current.
            map.deleteListener = mapListener;
            map.statusListener = statusChangeListener;
            // Items flow from the old current map into the found map, never the other way; with
            // keepOldItems false the old items are dropped when cacheMap is replaced.
            if (keepOldItems && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set after the switch, so the map and the name change together.
        currentFilename = filename;
    }

    private boolean hasPendingChanges() {
        // The map is dirty when its last status change came after the start of the last confirmed
        // save. Both times start at 0, so a fresh service reports no pending changes until some
        // status changes.
        return lastStatusTime > lastSavedTime;
    }

    /**
     * Creates the set on first use; adding a key twice leaves one entry.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Null-safe for both an empty set and a null key, which both answer false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no completion intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused; PROGRESS events change its content text and progress bar, and
        // startDownload clears the text before building, so a new download does not show the
        // previous file name.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onCompletion) {
        // A key already pending returns true at once, with no second download and no second count
        // of activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }
        // Built before the checks, though it is shown only when a download actually starts below.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // A null map or an empty URI skips everything and returns false.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            String path = "";
            // Without overwrite, a cached item whose file still exists is marked READY and
            // reported as ALREADY_IN_CACHE without counting a download; if the file is gone,
            // control falls through to a fresh download with a new path.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI", fromUri);
                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When ConnectionPolicy refuses, nothing is changed and the method returns false.
            if (ConnectionPolicy.canDownload()) {
                // Only a download that is started counts one active download and enters the
                // foreground, before any file work. Each DOWNLOADED, CANCELLED or ERROR event for
                // a download of ours takes one back off.
                activeDownloads = activeDownloads + 1;
                // Uses the same notification id that PROGRESS events later pass to notify, so
                // progress updates replace this foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Makes sure the cache directory exists before a path inside it is generated; the
                // result of mkdirs is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                path = cacheMap.generateFilePath(fromUri);
                // The path is stored in the map first, and the intent below reads it back from the
                // map.
                cacheMap.setFilePath(fromUri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY", autoplay);
                // Records which cache file was current when the download began; the receivers
                // compare it with currentFilename, and a finished download for another file is
                // handed to AudioCacheUpdater.
                downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.TIMESTAMP", System.currentTimeMillis());
                if (onCompletion != null) {
                    downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY_INTENT", onCompletion);
                }
                downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.bellaria.lagunoerhalimahterbaik.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                startService(downloadIntent);
                // Marked pending after the downloader is started; the DOWNLOADING event marks it
                // again, which the set absorbs.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Requires a map, a non-empty URI, ConnectionPolicy permission and a cached item; the
        // method returns true whenever these hold, even when the stored path is empty and nothing
        // is done.
        if ((cacheMap != null) && (fromUri != null && fromUri.length() > 0) && ConnectionPolicy.canDownload() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                /*
                 * If the file exists, try to delete it and reset the item.
                 */
                if (new File(path).exists()) {
                    // Deletion runs through FileDeleter, which reports back through this callback;
                    // on success the item is unflagged and set READY before DELETED goes out, and
                    // on failure only an ERROR with the path is sent.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                cacheMap.setFlagged(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    /*
                     * If the file does not exist, only reset the item.
                     */
                    cacheMap.setFlagged(fromUri, false);
                    // No file on disk means there is nothing to delete, so the item is reset and
                    // no event is sent.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }


    public final CacheItem getCacheItem(String key) {
        // After onDestroy sets cacheMap to null, these accessors fall back to an empty item, false
        // or an empty string, and the setters below do nothing.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return (cacheMap != null) && cacheMap.isTracked(key);
    }

    public final boolean isCached(String key) {
        return (cacheMap != null) && cacheMap.isCached(key);
    }

    public final void setFlagged(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlagged(key, flag);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final void setPosition(String uri, int ms) {
        if (cacheMap != null) {
            cacheMap.setPosition(uri, ms);
        }
    }

    public final String getCacheFilePath(String fileName) {
        // Joins the current map's directory with the given name; with no map the result is an
        // empty string.
        return cacheMap != null ? new File(cacheMap.getDirectory(), fileName).getPath() : "";
    }

    /**
     * Tracks downloader events for both the current map and keys the current map tracks, and keeps
     * the pending set and active count in step with them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mapName = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra makes the event count as belonging to another
            // map.
            boolean isCurrentMap = mapName != null && mapName.equals(currentFilename);
            // DOWNLOADING is tested in its own if, separate from the chain that starts with
            // DOWNLOADED; an event matches only one action, so at most one branch runs.
            if ("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentMap || cacheMap.isTracked(key))) {
                    String path = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding an existing key leaves the set unchanged, and this also makes a
                    // download reported by the downloader pending when startDownload of this
                    // instance did not mark it.
                    markPending(key);
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.DOWNLOADING");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadIntent);
                }
            }
            if ("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentMap || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.TO_PATH");
                        // Flag and DOWNLOADED status are set before any autoplay intent is sent,
                        // so the receiver of that intent sees the finished item.
                        cacheMap.setFlagged(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent onCompletion = intent.getParcelableExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY_INTENT");
                            if (onCompletion != null) {
                                try {
                                    // A cancelled PendingIntent only means autoplay is skipped;
                                    // the rest of the completion goes on.
                                    onCompletion.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Checked before the key leaves the pending set, because after removal
                        // isPending would answer false.
                        boolean wasOurs = isCurrentMap || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Only a download counted by this service takes one off the count; when
                        // none remain the map is saved if dirty and stopForeground(true) also
                        // removes the notification.
                        if (wasOurs) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    /*
                     * Let the updater record the download in the cache file it belongs to.
                     */
                    if (!isCurrentMap) {
                        String path = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.TO_PATH");
                        if (mapName != null && !mapName.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.bellaria.lagunoerhalimahterbaik.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader event, including AUTOPLAY
                                // and AUTOPLAY_INTENT, then adds the map name, key and path under
                                // their own extra names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUDIO_CACHE_FILENAME", mapName);
                            updaterIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.KEY", key);
                            updaterIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.PATH", path);

                            // Started as a foreground service, like the saver, through
                            // ContextCompat.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI");
                /*
                 * Only show progress for items of the current map or tracked items.
                 */
                if (key != null && key.length() > 0 && (isCurrentMap || cacheMap.isTracked(key))) {
                    // Both byte counts default to 0 when the downloader leaves them out.
                    long progress = intent.getLongExtra("com.bellaria.lagunoerhalimahterbaik.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.bellaria.lagunoerhalimahterbaik.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // Example: "/data/cache/song.mp3" gives "song.mp3"; a backslash is tried
                        // only when there is no slash, and a path with neither separator is shown
                        // whole.
                        int start = path.lastIndexOf('/');
                        if (start < 0) {
                            start = path.lastIndexOf('\\');
                        }
                        if (start >= 0) {
                            filename = path.substring(start + 1);
                        } else {
                            filename = path;
                        }
                    }
                    /*
                     * Update the foreground notification.
                     */
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();

                    // Same id as startForeground, so this replaces the foreground notification's
                    // text and bar rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentMap || cacheMap.isTracked(key)) {
                        // The status changes only for the current map or a tracked key; the
                        // bookkeeping below does not depend on that.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    // Unlike DOWNLOADED, the pending key is removed only when the download was
                    // ours, also when the user has switched to another cache file since.
                    boolean wasOurs = isCurrentMap || isPending(key);
                    if (wasOurs) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Same countdown as for a finished download: at zero the map is saved if
                        // dirty and the service leaves the foreground.
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentMap || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        // Here the message text travels in the FILE extra, whereas
                        // broadcastErrorMessage puts it in ERROR_MESSAGE and the key in FILE.
                        String errorMessage = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // Without a message, the generic error event carries an empty FILE
                            // extra.
                            broadcastError();
                        }
                    }

                    // Checked outside the tracked test, so a download of ours is counted down even
                    // when the current map no longer tracks its key.
                    boolean wasOurs = isCurrentMap || isPending(key);
                    if (wasOurs) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; a LOADED or FILE_NOT_FOUND event with MERGE_AND_DELETE set is
     * treated as isZombie and follows its own path.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean isZombie = intent.getBooleanExtra("com.bellaria.lagunoerhalimahterbaik.extra.MERGE_AND_DELETE", false);
                    if (isZombie) {
                        /*
                         * If the broadcast is for a zombie load operation, merge the current items
                         * into the loaded map and delete the loaded file.
                         */
                        boolean mergeOK = false;
                        // The zombie merge needs a loaded file other than the current one and a
                        // map registered under its name; otherwise mergeOK stays false and nothing
                        // is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = findMap(filename);
                            if (map != null) {
                                /*
                                 * Switch to the loaded map.
                                 */
                                if (map != null) {
                                    // The loaded map takes this service's listeners, absorbs the
                                    // current map's items, and then becomes current.
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusChangeListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    /*
                                     * Register it under the current filename.
                                     */
                                    registerMap(currentFilename, cacheMap);
                                }

                                /*
                                 * Delete the loaded file.
                                 */
                                File fileStreamPath = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; deletion runs asynchronously and its result is
                                // ignored.
                                final String filePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // The result is not needed.
                                        }
                                    }).execute(filePath);
                                }

                                /*
                                 * Mark the loaded file as not found and forget its map.
                                 */
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                mergeOK = true;
                            }
                        }
                        if (mergeOK) {
                            // Stamping a status change marks the merged map dirty, so the next
                            // saveIfChanged or ONLY_IF_CHANGED save persists it.
                            lastStatusTime = System.currentTimeMillis();
                            // LOADED is announced under the loaded file's name, not the current
                            // one.
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is used only if its file is still current; a load that
                        // finishes after the user switched files is not applied.
                        if (filename.equals(currentFilename)) {
                            // keepOldItems is true, so items gathered in the placeholder map from
                            // selectFile are merged into the loaded map.
                            selectFile(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // The loaded map is marked dirty, so the next saveIfChanged or
                            // ONLY_IF_CHANGED save writes it back.
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Cleared after LOADED goes out, which lets a later startLoader for
                            // the same name run again.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");
                // A cancellation is reported only for the load now in progress; results for other
                // names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");
                boolean isZombie = intent.getBooleanExtra("com.bellaria.lagunoerhalimahterbaik.extra.MERGE_AND_DELETE", false);
                // A missing file for a zombie load is only remembered in preferences, with no
                // event; for the load in progress it is reported as a generic error.
                if (isZombie) {
                    /*
                     * Remember that this cache file does not exist.
                     */
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");

                boolean isZombie = intent.getBooleanExtra("com.bellaria.lagunoerhalimahterbaik.extra.MERGE_AND_DELETE", false);

                // Errors from zombie loads are dropped; only the load in progress gets an ERROR
                // event and has its name cleared.
                if (!isZombie && (filename != null && filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Saver results count only when their filename matches savingFilename; SAVED, CANCELLED and
     * ERROR each clear the name and then start any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");
                // Example: a save starts at 1000 ms, a status changes at 1500 ms, SAVED arrives at
                // 2000 ms; lastSavedTime becomes 1000, and 1500 > 1000 keeps the map dirty.
                if (filename != null && filename.equals(savingFilename)) {
                    /*
                     * Record when the save began, so unchanged maps are not saved again and
                     * changes made while it ran are.
                     */
                    lastSavedTime = savingTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    // A load queued behind this save starts only now, after the saver has reported
                    // back.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSavedTime is left unchanged here, so the map stays dirty and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // As with cancellation, the save does not count, and the map stays dirty.
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's reports for downloads that were recorded in a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.PATH");

                    // The autoplay extras are read from the updater's event, which is sent the
                    // downloader's extras by the downloader receiver.
                    boolean autoplay = intent.getBooleanExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent onCompletion = intent.getParcelableExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY_INTENT");
                        if (onCompletion != null) {
                            try {
                                onCompletion.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending key finishes its bookkeeping here, like a download of ours in the
                    // downloader receiver; any other key only gets the DOWNLOADED event.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellation and error from the updater send no event; they only release a
                    // pending key and count it down.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tells listeners a download finished, with the source URI under FROM_URI and the file path
     * under TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI", key);
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file's items are in place, by filename.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; the filename tells which file it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as the DOWNLOADED event.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI", key);
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message; the key goes under FILE and the text under ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.bellaria.lagunoerhalimahterbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a "notfound_" flag for the name in the private "AudioCacheService" preferences; apply
     * writes asynchronously, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    static boolean isMarkedNotFound(Context context, String filename) {
        // Reads the flag written by markNotFound; a null filename throws NullPointerException at
        // length(), and an empty one answers false.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return prefs != null && prefs.getBoolean("notfound_" + filename, false);
        } else {
            return false;
        }
    }


    @Override
    public void onDestroy() {
        // Receivers go first, so no downloader, saver, loader or updater event reaches this
        // instance while it is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is cleared, since saveIfChanged hands the current map to the
        // saver.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay reachable through the static table, so its listeners are detached
            // to stop it calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }
}
