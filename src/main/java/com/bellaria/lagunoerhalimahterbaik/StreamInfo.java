package com.bellaria.lagunoerhalimahterbaik;

/**
 * A live stream's status as read from its server's status page.
 */
public class StreamInfo extends TrackMetadata {
}
