package com.bellaria.lagunoerhalimahterbaik;

/**
 * Something that reports the status changes of cache items.
 */
public interface CacheStatusSource {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
