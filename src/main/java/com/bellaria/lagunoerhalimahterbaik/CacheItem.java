package com.bellaria.lagunoerhalimahterbaik;

/**
 * The cache state of one track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * The name of the downloaded file inside the cache directory; empty when there is none.
     */
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * Set when the downloaded file is present.
     */
    public boolean flagged;
    public int progress;
    /**
     * The saved playback position in milliseconds.
     */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
