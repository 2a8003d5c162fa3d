package com.bellaria.lagunoerhalimahterbaik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read a track's metadata in the background. The listener hears the result
 * (null when the track could not be read) on the main thread, and never after cancel.
 */
public abstract class TrackMetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    public interface Listener {
        void onTaskFinished(TrackMetadata result);
    }

    private final Listener listener;

    protected TrackMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (listener != null) {
            listener.onTaskFinished(result);
        }
    }

    /**
     * Reads the tags from a retriever whose data source is set, then releases it.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
