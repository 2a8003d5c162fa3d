/*
 * Reads a remote track's tags through MediaMetadataRetriever; any runtime failure yields null.
 */
package com.bellaria.lagunoerhalimahterbaik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URI.
 */
public class MetadataTask extends TrackMetadataTask<String> {

    public MetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An empty header map sends no extra request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
