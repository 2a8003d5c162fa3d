/*
 * Formats playback times for display.
 */
package com.bellaria.lagunoerhalimahterbaik;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or as h:mm:ss from an hour on: 61000 gives "1:01", 3661000 "1:01:01".
     */
    static String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        // Minutes wrap at 60 because hours are shown separately; partial seconds are dropped, so
        // 1999 ms shows as "0:01".
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
