package com.bellaria.lagunoerhalimahterbaik;

/**
 * Status of the playlist manager, stored by name in its preferences and sent in its broadcasts.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING,
    /** Loaded and no older than the maximum age. */
    FRESH,
    /** Read, but older than the maximum age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
