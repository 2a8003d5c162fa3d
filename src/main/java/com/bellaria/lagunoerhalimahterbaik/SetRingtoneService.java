/*
 * onHandleIntent runs on the IntentService's worker thread, one intent at a time. It reads the
 * three extras and passes them to setRingtone, and only a normal return from setRingtone turns the
 * reported action into RINGTONE_SET. The first setRingtone maps the ringtone type to a public
 * folder and a media-store flag, then opens the track's bytes through open. The second setRingtone
 * writes those bytes into the media store and sets the default. The first setRingtone owns the
 * input stream and closes it, while copy closes each output stream it is given.
 */
package com.bellaria.lagunoerhalimahterbaik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of its type. Reports RINGTONE_SET, or ERROR on any failure,
 * as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras of the request: a parcelable AudioItem, the asset folder (used only for asset
     * tracks), and a RingtoneManager type that defaults to TYPE_RINGTONE when absent.
     */
    public static final String EXTRA_AUDIO_ITEM =
            "com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER =
            "com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE =
            "com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Result actions, sent as local broadcasts so that only receivers in this process get them.
     */
    public static final String BCAST_RINGTONE_SET =
            "com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.RINGTONE_SET";
    public static final String BCAST_ERROR =
            "com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error action, so any exception thrown before the assignment below reports
        // ERROR, including the one from a null item when the extra is missing.
        String action = BCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            setRingtone(item, folder, type);
            action = BCAST_RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * For example, TYPE_NOTIFICATION selects the Notifications folder and the IS_NOTIFICATION
     * flag; any other value, such as TYPE_ALL, throws before a stream is opened.
     */
    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // The last segment of the track's URI names the copy and supplies the extension for its
        // MIME type: "tones/low.mp3" yields "low.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        InputStream in = open(item, folder);
        try {
            setRingtone(in, name, directory, flag, item.title, type);
        } finally {
            in.close();
        }
    }

    private void setRingtone(InputStream in, String name, String directory, String flag,
                             String title, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The type is looked up from the extension, so "low.mp3" gives audio/mpeg; an unknown
        // extension stores a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(flag, true);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store makes the file in the public folder and hands it out by its URI.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The folder name plus a slash, such as "Ringtones/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = insert(values);
            copy(in, getContentResolver().openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // On this path the file is written first, because the entry records its absolute path
            // in DATA.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = insert(values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * A null from insert becomes an IOException, so the caller reports ERROR.
     */
    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Not added to the media store: " + values);
        }
        return uri;
    }

    /**
     * An asset comes from the playlist's folder in the assets; any other track from the audio
     * cache when it holds a copy, else from its URI.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String filename = item.uri;
            // A null or empty folder reads the asset from the root of the assets; folder "tones"
            // with uri "low.mp3" reads "tones/low.mp3".
            if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
            }
            return getAssets().open(filename);
        }
        // When no map is found, or the track is not cached in it, the track's URI is opened as a
        // URL instead.
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        if (map != null && map.isCached(item.uri)) {
            return new FileInputStream(map.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Copies in 8192-byte chunks until end of stream; out is closed even when a read or write
     * fails, but in is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
