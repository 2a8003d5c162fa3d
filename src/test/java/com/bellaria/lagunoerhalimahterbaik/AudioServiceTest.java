/*
 * Tests AudioService playback under Robolectric, with ShadowMediaPlayer supplying media info: each
 * source lasts 10000 ms, and BAD raises an error 1 ms into playback. bind() registers a local
 * receiver that flattens each broadcast into a "NAME:state:text:error" string, then binds the
 * service with the START action and takes the instance from the binder. Tests send explicit
 * intents through send(), which pumps after each start. advance() moves the main looper's clock to
 * reach track ends and errors. players counts every MediaPlayer created, so retries can be seen.
 */
package com.bellaria.lagunoerhalimahterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for extras only; broadcast actions in bind() use the package name followed by
     * ".broadcast.".
     */
    private static final String X = "com.bellaria.lagunoerhalimahterbaik.extra.";
    /**
     * These URIs are never fetched; the media info provider in bind() answers for them, and only
     * BAD gets an error scheduled.
     */
    private static final String A = "http://127.0.0.1/a.ogg", B = "http://127.0.0.1/b.ogg",
            C = "http://127.0.0.1/c.ogg", BAD = "http://127.0.0.1/bad.ogg";

    private final SystemHarness system = new SystemHarness();
    private final List<String> received = new ArrayList<>();
    private AudioService service;
    /**
     * Raised by the create listener for every player, including ones made again after a failure.
     */
    private int players;

    @Before
    public void bind() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Duration 10000 ms with no preparation delay, so prepare completes without moving the
            // clock, and a track ends once the clock passes 10000 ms.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            if (source.equals(DataSource.toDataSource(BAD))) {
                // The error fires at offset 1 ms of playback, so advancing the clock by 100 ms
                // reaches it.
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players++);

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For an action ending ".STATE_CHANGED" with STATE "Playing" and no other extras,
                // this gives "STATE_CHANGED:Playing:null:null"; a missing extra prints as null.
                received.add(action.substring(action.lastIndexOf('.') + 1) + ":"
                        + intent.getStringExtra(X + "STATE") + ":"
                        + intent.getStringExtra(X + "NOW_PLAYING_TEXT") + ":"
                        + intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }, filter);

        // Bound as Audio598092 binds it.
        system.bindable(AudioService.class);
        system.app.bindService(new Intent("com.bellaria.lagunoerhalimahterbaik.audio.action.START",
                null, system.app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // service stays null until this callback runs; each test assumes it has been set
                // by the time bind() returns.
                service = (AudioService) ((LocalBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        system.pump();
    }

    @After
    public void unregisterMap() {
        // Undoes the registration made in aPausedTracksPositionIsKeptAndALaterPlayStartsThere, so
        // that map does not carry into later tests.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /**
     * Builds a FILE playlist with id and name both set to id; titles double as descriptions. For
     * example, playlist("p", A, B) holds "Track 0" at A and "Track 1" at B.
     */
    private static Playlist playlist(String id, String... uris) {
        String[] titles = new String[uris.length], types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "FILE";
        }
        return new Playlist.PlaylistBuilder(id, id).setTracks(uris, titles, titles, types).build();
    }

    /**
     * TRACK_INDEX is always attached; pause and stop are sent with 0, which they are not expected
     * to use.
     */
    private void send(String action, int trackIndex) {
        system.app.startService(new Intent(action, null, system.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", trackIndex));
        system.pump();
    }

    private void play(int trackIndex) {
        // The play action name is asked of the service rather than written here.
        send(service.getPlayAction(), trackIndex);
    }

    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAnAssetTrackOfTheScreensPlaylistThenPausesAndStops() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(system.app);
        builder.path = "Audio598092/playlist_1038299_875146_598092";
        builder.setTracks(system.app.getResources().getStringArray(R.array.Audio598092_track_files),
                system.app.getResources().getStringArray(R.array.Audio598092_track_titles),
                system.app.getResources().getStringArray(R.array.Audio598092_track_descriptions),
                system.app.getResources().getStringArray(R.array.Audio598092_track_types));
        builder.activityName = "com.bellaria.lagunoerhalimahterbaik.Audio598092";
        service.setPlaylist(builder.build());

        play(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Middle Tone", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        assertEquals(10000, service.getDuration());
        // The broadcast order is checked exactly: the text and track change come before Preparing,
        // then Playing.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED:null:Middle Tone:null",
                "TRACK_CHANGED:null:null:null", "STATE_CHANGED:Preparing:null:null",
                "STATE_CHANGED:Playing:null:null"), received);

        // The notification leads back to the playlist's activity.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals("com.bellaria.lagunoerhalimahterbaik.Audio598092", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // Stop, unlike pause, must drop the current track; the position then reads -1.
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndTheEndOfTheListUnderOffAndAllTracks() {
        // Next and previous move between A and B while playback continues; an http URI counts as
        // streaming.
        service.setPlaylist(playlist("p", A, B, C));
        play(0);
        send(service.getNextAction(), 0);
        assertEquals(B, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), 0);
        assertEquals(A, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        play(2);
        // 10500 ms passes the 10000 ms duration. Under the default mode, the end of the last track
        // stops playback; under ALL_TRACKS it wraps to index 0 and keeps playing.
        advance(10500);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        advance(10500);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aFailingSourceIsRetriedThenErrorIsBroadcast() {
        // The source fails 1 ms into playback. Within 100 ms four players are created in all,
        // playback stops, and the last broadcast is ERROR naming the track's title.
        service.setPlaylist(playlist("p", BAD));
        play(0);
        advance(100);
        assertEquals(4, players);
        assertTrue(service.isStopped());
        assertEquals("ERROR:null:null:Unable to play Track 0", received.get(received.size() - 1));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoad() throws Exception {
        service.setPlaylist(playlist("p", A));
        // Loader is never run here; the test only checks that the service starts this intent
        // through the PendingIntent.
        Intent load = new Intent("LOAD").setClassName(system.app, "com.example.Loader");
        // A play for playlist "other" at index 1 must start that playlist's load, show TITLE as
        // the now-playing text, and wait in Preparing.
        system.deliver(new Intent(service.getPlayAction(), null, system.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", "other")
                .putExtra(X + "TITLE", "Downloaded")
                .putExtra(X + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(system.app, 7, load, 0)));
        assertEquals("LOAD", shadowOf(system.app).getNextStartedService().getAction());
        assertEquals("Downloaded", service.getNowPlayingText());
        assertEquals(AudioService.State.Preparing, service.getState());

        // A loaded playlist with a different id must not replace the current one.
        AudioService.onPlaylistLoaded(playlist("unrelated", A, B));
        system.idle();
        assertEquals("p", service.getPlaylist().id);

        // The playlist manager hands it over from its worker thread.
        Thread manager = new Thread(() -> AudioService.onPlaylistExpanded(playlist("other", A, C)));
        manager.start();
        manager.join();
        system.idle();
        assertEquals("other", service.getPlaylist().id);
        assertEquals(C, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPausedTracksPositionIsKeptAndALaterPlayStartsThere() {
        // The map is registered under "audio_cache.dat". After 3000 ms of A and a pause, the map
        // holds 3000 for A, and playing A again after B resumes at 3000.
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheService.registerMap("audio_cache.dat", map);
        service.setPlaylist(playlist("p", A, B));
        play(0);
        advance(3000);
        send(service.getPauseAction(), 0);
        assertEquals(3000, map.getPosition(A));

        play(1);
        play(0);
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void aTransientFocusLossResumesOnGainAndAPermanentOneDoesNot() {
        service.setPlaylist(playlist("p", A));
        play(0);
        // The listener is taken from the service's last audio focus request. A transient loss
        // pauses and the next gain resumes; after a permanent loss, a gain leaves playback paused.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                system.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}
