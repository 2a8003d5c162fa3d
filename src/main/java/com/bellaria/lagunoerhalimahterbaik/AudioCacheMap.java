package com.bellaria.lagunoerhalimahterbaik;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by key (the track's URI). The setters create the item of an
 * untracked key. Items are read and changed from the main thread, the scan task and the saver, so
 * they are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    /**
     * Told of every setStatus call.
     */
    CacheStatusSource.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * True when the item is flagged, i.e. its downloaded file was present when last checked.
     */
    boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * An untracked key gives a new empty item, which is not added to the map.
     */
    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setFlagged(String key, boolean flagged) {
        obtain(key).flagged = flagged;
    }

    void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    void setPosition(String key, int ms) {
        obtain(key).position = ms;
    }

    int getPosition(String key) {
        return getItem(key).position;
    }

    /**
     * Only the file's name is kept; the path is in the cache directory.
     */
    void setFilePath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * The full path of the item's file, or an empty string when it has none.
     */
    String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bellaria.lagunoerhalimahterbaik/files/audio_cache").getPath();
    }

    /**
     * A file name made from the key's hash and its last path segment, so distinct URIs ending in
     * the same name get distinct files.
     */
    String generateFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes over the other map's items, except that a flagged item here is not replaced by an
     * unflagged one, so a downloaded file stays known.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || !mine.flagged || entry.getValue().flagged) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads a cache file from the app's private files. A missing file throws
     * FileNotFoundException. The new map has no listeners.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.flagged = in.readBoolean();
                item.progress = in.readInt();
                item.position = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /**
     * Writes the items to a cache file in the app's private files: their count, then each key with
     * its item's fields.
     */
    void write(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.flagged);
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        }
    }
}
