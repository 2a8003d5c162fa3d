package com.bellaria.lagunoerhalimahterbaik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Audio598092 binds it and hands it playlists,
 * the actions below drive it, and every change goes out as a local broadcast.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.bellaria.lagunoerhalimahterbaik.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.bellaria.lagunoerhalimahterbaik.audio.action.PAUSE";
    static final String ACTION_STOP = "com.bellaria.lagunoerhalimahterbaik.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.bellaria.lagunoerhalimahterbaik.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.bellaria.lagunoerhalimahterbaik.audio.action.NEXT";

    /**
     * Saved positions live in the map registered for the cache file Audio598092 selects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * A failing track is tried this many times more before ERROR is broadcast.
     */
    private static final int MAX_RETRIES = 3;

    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static hooks that the playlist manager calls from its worker
     * thread.
     */
    private static volatile AudioService instance;

    /**
     * Retries made for the current track. A new track clears it, and so does every hand-over by
     * the callers.
     */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean autoResume;

    /**
     * Id of the playlist a PLAY waits for (null when none waits) and the track it will play.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;

    private Handler handler;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * A play that waits for this playlist takes it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posted to the main thread, where the waiting play starts if it waits for this id and the
     * playlist holds its track (an expansion hands over the playlist as it was before).
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.waitingPlaylistId)
                            && loaded.isValidIndex(service.waitingTrackIndex)) {
                        service.setPlaylist(loaded);
                        service.retryCount = 0;
                        service.play(service.waitingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_service",
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }

        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer(true);
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra("com.bellaria.lagunoerhalimahterbaik.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.PLAYLIST_ID");
            // A play for another playlist (a finished download's) first has that playlist loaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, trackIndex,
                        intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.TITLE"),
                        (PendingIntent) intent.getParcelableExtra(
                                "com.bellaria.lagunoerhalimahterbaik.extra.PLAYLIST_LOAD_INTENT"));
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    play(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the track comes from a remote URI or a live stream rather than an asset or a
     * cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a track paused for a loss of audio focus resumes when focus comes back.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AudioCacheMap map = positionMap();
        if (map != null && map.getPosition(currentItem.uri) > 0) {
            mp.seekTo(map.getPosition(currentItem.uri));
        }
        resume();
    }

    /**
     * The track's saved position goes back to 0, and the playlist moves on under its modes.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        savePosition(0);
        releasePlayer(false);
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * The track is tried again up to MAX_RETRIES times; then playback stops and ERROR goes out.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer(false);
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startPlayer();
        } else {
            // Sent after Stopped, whose handler in the activity would blank the message.
            stop();
            Intent intent = newBroadcast("ERROR");
            intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_play_track, nowPlayingText));
            broadcastManager.sendBroadcast(intent);
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                resume();
            }
        } else if (focusChange < 0) {
            // Every kind of loss is negative; only a transient one that pauses playback, or follows
            // one, resumes on gain.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS
                    && (autoResume || state == State.Playing);
            pause();
        }
    }

    /**
     * Plays track trackIndex of the playlist. The track already loaded keeps playing, or resumes
     * when paused.
     */
    private void play(int trackIndex) {
        waitingPlaylistId = null;
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        releasePlayer(true);
        currentItem = item;
        retryCount = 0;
        setNowPlayingText(item.title);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        startPlayer();
    }

    /**
     * Names the track now and sends the load intent; the hand-over through onPlaylistLoaded or
     * onPlaylistExpanded then plays it.
     */
    private void waitForPlaylist(String playlistId, int trackIndex, String title,
                                 PendingIntent loadIntent) {
        releasePlayer(true);
        waitingPlaylistId = playlistId;
        waitingTrackIndex = trackIndex;
        setNowPlayingText(title);
        setState(State.Preparing);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    /**
     * An asset is opened from the playlist folder; a file the audio cache holds plays from its
     * copy, anything else from its URI.
     */
    private void startPlayer() {
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String filename = currentItem.uri;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                    filename = folder + "/" + filename;
                }
                AssetFileDescriptor fd = getAssets().openFd(filename);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
                streaming = map == null || !map.isCached(currentItem.uri);
                player.setDataSource(streaming ? currentItem.uri : map.getFilePath(currentItem.uri));
            }
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            savePosition(player.getCurrentPosition());
            stopForeground(false);
            setState(State.Paused);
        }
    }

    private void stop() {
        waitingPlaylistId = null;
        releasePlayer(true);
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * With keepPosition, a prepared track's position is saved first.
     */
    private void releasePlayer(boolean keepPosition) {
        if (player != null) {
            if (keepPosition && isPrepared()) {
                savePosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    private boolean isPrepared() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * The map that keeps the current track's position; null for a live stream or when no map is
     * registered for the cache file.
     */
    private AudioCacheMap positionMap() {
        if (currentItem == null || currentItem.type.isLiveStream()) {
            return null;
        }
        return AudioCacheService.findMap(CACHE_FILENAME);
    }

    private void savePosition(int ms) {
        AudioCacheMap map = positionMap();
        if (map != null) {
            map.setPosition(currentItem.uri, ms);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.STATE", newState.name());
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent("com.bellaria.lagunoerhalimahterbaik.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * A tap opens the playlist's activity, or the app's launch activity, with fromNotification set.
     */
    private Notification buildNotification() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (playlist != null && playlist.activityName != null) {
            intent = new Intent().setClassName(this, playlist.activityName);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_service")
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }
}
