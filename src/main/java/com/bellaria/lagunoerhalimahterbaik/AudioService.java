package com.bellaria.lagunoerhalimahterbaik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. (Outline: the playback issue writes the service.)
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * A play that waits for this playlist takes it.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
