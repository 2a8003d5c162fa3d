package com.bellaria.lagunoerhalimahterbaik;

/**
 * Where tracks are played from.
 */
enum PlaybackSource {
    STREAM
}
