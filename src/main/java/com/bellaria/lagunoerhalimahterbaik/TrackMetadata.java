package com.bellaria.lagunoerhalimahterbaik;

/**
 * What a metadata task found for a track: its tags, and for a live stream the server's status.
 * String fields are never null.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public String artist = "", album = "", year = "";
    String songTitle = "";

    /**
     * Stream status (0 offline, else online), listener counts and bitrate from a status page.
     */
    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one shared value for "no metadata"; callers compare against it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
