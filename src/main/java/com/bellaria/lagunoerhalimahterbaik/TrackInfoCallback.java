/*
 * Receives the metadata loaded for a track.
 */
package com.bellaria.lagunoerhalimahterbaik;

public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
