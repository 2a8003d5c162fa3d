/*
 * Reads one asset track's tags with a MediaMetadataRetriever and returns what the inherited
 * readTags builds, or null when the retriever throws; the asset's descriptor is closed on every
 * path.
 */
package com.bellaria.lagunoerhalimahterbaik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes.
 */
public class AssetMetadataTask extends TrackMetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any further ones stay open.
        AssetFileDescriptor afd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length keep reading within the asset's span, since the descriptor may
            // cover a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
