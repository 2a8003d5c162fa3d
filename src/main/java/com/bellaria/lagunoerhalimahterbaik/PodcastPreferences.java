package com.bellaria.lagunoerhalimahterbaik;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The source stored under "playback_source" in the default preferences, STREAM when none is.
     */
    static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_source", PlaybackSource.STREAM.name()));
    }
}
