/*
 * Shows one audio playlist with a control bar, and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds a fixed playlist from
 * resource arrays or asks Audio598092_PlaylistManager to load or expand a saved one, whose result
 * comes back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop undoes each of these steps. audioConnection makes
 * the activity and the service share the playlist and runs any pending auto-play, while
 * cacheConnection picks the cache files and starts ScanCacheTask to reconcile cache state. Track
 * rows open a context menu whose group ids onContextItemSelected maps to playback, download,
 * ringtone and share actions, and track info is fetched by background tasks behind two managed
 * dialogs.
 */
package com.bellaria.lagunoerhalimahterbaik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control bar and also receives row clicks and row
 * context menus; refreshPlaylistView passes it three times to the PlaylistAdapter constructor.
 */
public class Audio598092 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Because this equals "none", isCustomThemeEnabled decides only by whether AppUtils.findTheme
     * finds a theme.
     */
    private static final String ACTIVITY_THEME_SUPPORTED = "none";

    /**
     * Static, so the theme check in isCustomThemeEnabled runs once per process and every later
     * instance reuses its answer.
     */
    private static AndromoActivity.CachedFlag sStateCache = new AndromoActivity.CachedFlag();

    /**
     * Set only by applyColors when it gets a color other than -1, and used there as the background
     * of the music_controls bar.
     */
    private int accentColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in instance state, and updateControls and the receivers compare it with the no_track string
     * to decide whether to overwrite it.
     */
    private String statusText;

    private static boolean sFirstRun = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound becomes true in cacheConnection and gates startScan. cacheBindRequested is set in
     * onStart so that onStop unbinds even if the connection never arrived.
     */
    private boolean cacheBound, cacheBindRequested;

    /**
     * At most one scan is kept here: startScan cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private ScanCacheTask scanTask;
    private CacheStatusSource pendingScanTask;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, so the null checks in onStart keep a second start from registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True when Playlist.isExpandable holds. The playlist then comes through the playlist manager
     * instead of the fixed resource arrays, and the flag gates saving in onStop and reloading in
     * onRestart. It is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView plays track 0 if no explicit
     * autoPlayTrack is set; both paths reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu. It is null before the menu exists or when
     * needRefreshAction removed it, and startRefreshAnimation needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null, so that onCreateOptionsMenu
     * can start the spinner once the item exists. Saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it for expandable
     * playlists and it survives recreation.
     */
    private boolean needRefreshAction;

    /**
     * Views are looked up lazily and cached. onStop clears seekBar and trackTitleView so that the
     * next updateControls or setTrackTitle finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The activity's playlist. audioConnection may replace it with the service's own instance when
     * the two are the same, and PlaylistManagerReceiver replaces it with the loaded or expanded
     * one.
     */
    private Playlist playlist;

    /**
     * Ringtone group (1 to 3) and track index of a ringtone request that is waiting for a
     * permission answer, with -1 meaning none is waiting. The permission callbacks and the cancel
     * paths of the dialogs reset both values.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Starting tints for the control bar. applyToolbarColors, called at the end of onCreate,
     * replaces both, taking them from the theme or from the given text color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested marks a bindService call that onStop must undo, and serviceBound is true only
     * while audioConnection is connected. Together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the ringtone, notification, alarm and share entries. The context menu builder
     * and its handler both check them, and shareMenuEnabled decides whether the options menu keeps
     * its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by each blinker run; the current time view is shown when the flag was true before
     * the flip and hidden otherwise.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so Runnables posted to it, as in
     * onMetadataLoaded and onPrepareDialog, run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track to start, taken from the launching intent's AutoPlayTrack extra, with -1 for none. It
     * is used once, by the service connection or by refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService binds. It refreshes the controls, makes the activity and the service
     * share one playlist, and then starts any requested auto-play. The auto-play needs both the
     * playlist and the service, so a request made in onCreate waits until this point.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read through the binder and is checked for null below before
            // any use.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so that the seek bar, title and buttons match what the
            // service is already doing.
            updateControls();

            // A paused track of this playlist makes the elapsed time blink, as a Paused broadcast
            // does in AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.getTrackCount() != 0) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object, so both read and change one current index and state. The
                    // adapter is pointed at that object too.
                    if (playlist.isSameAs(current)) {
                        playlist = current;

                        // Retry count and auto-resume are reset whenever a playlist is handed over
                        // or adopted, as playTrack and the context menu actions also do.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it takes the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over the play-from-start
                // request, and each is consumed so that it runs once. For example, AutoPlayTrack 3
                // plays track 3, and both fields go back to their idle values.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons follow the stored modes, which getShuffleMode and
            // getRepeatMode read from preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, and onStop still
            // unbinds because bindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds. It makes "audio_cache.dat" the service's current cache
     * file, has AudioCacheLoader merge this screen's own cache file into it, and then starts the
     * scan.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            AudioCacheService cache = audioCacheService;

            // If the service already has a map under another name, that map is registered and
            // saved under its own name before the switch. A service with a map but no current name
            // selects the file passing true, and a service without a map selects it passing false.
            String filename = "audio_cache.dat";
            if (filename != null && filename.length() > 0) {
                if (cache.cacheMap != null) {
                    if (!filename.equals(cache.currentFilename)) {
                        if (cache.currentFilename == null || cache.currentFilename.length() <= 0) {
                            cache.selectFile(filename, true);
                        } else {
                            AudioCacheService.registerMap(
                                    cache.currentFilename, cache.cacheMap);
                            cache.saveFile(cache.currentFilename);
                            cache.selectFile(filename, false);
                        }
                    }
                } else {
                    cache.selectFile(filename, false);
                }
            }

            // The per-screen file is merged into the current one by AudioCacheLoader with
            // MERGE_AND_DELETE set. This is skipped when the service has marked that file not
            // found or when it is already the current file.
            cache = audioCacheService;

            filename = "Audio598092_cache.dat";
            if (filename != null && filename.length() > 0) {
                if (!AudioCacheService.isMarkedNotFound(cache, filename)) {
                    if (!filename.equals(cache.currentFilename)) {
                        Intent loadCacheIntent = new Intent(
                                cache, AudioCacheLoader.class);
                        loadCacheIntent.putExtra(
                                "com.bellaria.lagunoerhalimahterbaik.extra.FILENAME", filename);
                        loadCacheIntent.putExtra(
                                "com.bellaria.lagunoerhalimahterbaik.extra.MERGE_AND_DELETE", true);
                        cache.startService(loadCacheIntent);
                    }
                }
            }

            // cacheBound is already true here, so startScan runs at once if a playlist exists;
            // otherwise PlaylistManagerReceiver starts it when the playlist arrives.
            startScan();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Without the service there is nothing to scan, so the bound flag and the pending scan
            // reference are dropped.
            cacheBound = false;
            pendingScanTask = null;
        }
    };

    /**
     * Drives the blinking elapsed time while playback is paused. startBlink posts this runnable
     * through the scheduler's handler, and stopBlink removes it and makes the view visible again.
     */
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            // Each run shows or hides the view according to blinkVisible and then flips the flag,
            // so consecutive runs alternate.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once per second while the service plays. It reposts
     * itself only while isPlaying is true, so pausing or stopping ends the loop at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // The service reports -1 when it has no position, and the time text then shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reschedules for one second later only while the service is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Computes the flag once per process through the static sStateCache and returns the cached
     * value afterwards.
     */
    @Override
    protected final boolean isCustomThemeEnabled() {
        AndromoActivity.CachedFlag stateCache = sStateCache;
        if (!stateCache.computed) {
            stateCache.value = !ACTIVITY_THEME_SUPPORTED.equals("none")
                    || AppUtils.findTheme(this) != null;
            stateCache.computed = true;
        }
        return stateCache.value;
    }

    @Override
    public final String[] getActivityClasses() {
        // The same class list that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio598092_activity_title);
    }

    /**
     * A color of -1 leaves the accent and the bar background unchanged. The text color always goes
     * on to applyToolbarColors, where -1 means take it from the theme.
     */
    @Override
    protected final void applyColors(int color, int textColor) {
        if (color != -1) {
            accentColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected final void setContentLayout() {
        // The layout must provide the music_controls stub, the recycler and contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event", the lower-cased activity type plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up the controls and the list, restores saved state, and then chooses how the playlist
     * is obtained. An expandable playlist is requested from the manager, which loads the saved
     * file, while a fixed one is built at once from resource arrays. If the manager is still
     * loading, only the flags and the spinner are restored and the activity waits for the
     * manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services and the playlist manager reach this activity only
        // through this manager, which onStart and onStop use to register and unregister the
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio598092_activity_title);
        }

        // The control bar is a ViewStub inflated with the music_controls layout; if inflation
        // returns no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayButtonState toggles their visibility.
        // The other buttons only need this activity as click listener, and onClick tells them
        // apart by id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so RecyclerView need not lay itself out
        // again when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class name must equal the package plus "." plus an entry. For example, entry
        // "Audio598092" matches "com.bellaria.lagunoerhalimahterbaik.Audio598092". With no
        // match, the index stays -1.
        if (activityIndex == -1) {
            String[] values = getResources().getStringArray(
                    R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName();
            packageName += ".";

            for (int i = 0, n = values.length; i < n; ++i) {
                String s = values[i];
                if (className.equals(packageName + s)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when a track info lookup was running when the state was saved; it keeps the
        // playlist from being refreshed below.
        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" holds lastBadStatusUrl, the status page that needsMetadata
            // skips.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem makes the reopened progress dialog start its lookup again in
            // onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back right away, so the control bar shows it before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read once per creation; the service connection or refreshPlaylistView plays this
            // track and then resets the field.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading, no new request is sent, and the pending result
        // arrives through PlaylistManagerReceiver.
        if (!Audio598092_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age of the saved playlist: 24 × 3600 × 1000 = 86,400,000 ms.
                long expTime = 24L * 3600L * 1000L;

                // When the info dialog was showing or being fetched before recreation, the maximum
                // age passed to the manager is 0 instead of one day.
                boolean needExpand;
                if (showingTrackInfo) {
                    needExpand = false;
                } else {
                    if (gettingTrackInfo) {
                        needExpand = false;
                    } else {
                        needExpand = true;
                    }
                }

                if (!needExpand) {
                    expTime = 0L;
                }

                loadPlaylist(expTime);
            } else {
                // A fixed playlist is built from four parallel resource arrays (files, titles,
                // descriptions and types). It is marked NOT_EXPANDABLE and given the stored
                // shuffle and repeat modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio598092" + "/" + "playlist_1038299_875146_598092";
                playlistBuilder.expandState = Playlist.PlaylistBuilder.ExpandState.NOT_EXPANDABLE;
                Resources resources = getResources();
                playlistBuilder.setTracks(
                    resources.getStringArray(R.array.Audio598092_track_files),
                    resources.getStringArray(R.array.Audio598092_track_titles),
                    resources.getStringArray(R.array.Audio598092_track_descriptions),
                    resources.getStringArray(R.array.Audio598092_track_types)
                );
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityName = getClass().getName();

                playlist = playlistBuilder.build();
                // audioService is still null at this point, so refreshPlaylistView only fills the
                // list, and auto-play waits for audioConnection.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags come from Playlist.isExpandable; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // A running expansion shows the spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status stops it.
            if (Audio598092_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Resolves two tints and applies them to the control bar. primaryColor goes to play, pause,
     * title, times, previous and next, and secondaryColor to the shuffle and repeat indicators,
     * whose active state updateShuffleIcon and updateRepeatIcon switch to primaryColor. With -1
     * the primary color is the text color of the toolbar theme; otherwise the given color is used.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int colorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, colorResId));
            }
        } else {
            primaryColor = color;
        }

        // Without a toolbar theme attribute, the secondary color stays equal to the primary.
        secondaryColor = primaryColor;

        int colorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemeColor(this, colorResId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded so that
     * repeated starts do not bind or register twice, and onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect when the screen returns.
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Binds with the START action and player type 0; bindRequested stays true until onStop
        // unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bellaria.lagunoerhalimahterbaik.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started, so its downloads outlive this screen, and bound beside
        // it; cacheConnection selects and merges the cache files and starts the scan.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.bellaria.lagunoerhalimahterbaik.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        // Receives state, position, now-playing text, track and error broadcasts from the audio
        // service; the filter also carries the DEFAULT category.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.lagunoerhalimahterbaik.broadcast.STATE_CHANGED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts, through which the playlist arrives asynchronously.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from any service reference already held; a new binding refreshes
        // them again when it connects.
        updateControls();
    }

    /**
     * For an expandable playlist, checks the manager's status when the screen comes back. EXPANDED
     * runs the expansion again, and SAVED reloads the saved file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.onActivityRestart();

            PlaylistState state = Audio598092_PlaylistManager.getStatus(this);
            if (state == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistState.SAVED) {
                long expTime = 24L * 3600L * 1000L;
                loadPlaylist(expTime);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and playlist state to this activity's preferences each time the
     * screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner into the same layout onCreate used.
        AdsHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the scan, unbinds both services,
     * unregisters the three receivers and forgets views that are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is busy saving or expanding.
        if (playlistExpandable && !Audio598092_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // The scan reads both services, which are unbound just below, so it is cancelled first.
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }

        // Unbinding happens whenever a bind was requested, connected or not. bindRequested is reset
        // so that the next onStart binds again.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView also makes the next updateControls set the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so no deferred spinner starts when the menu is
        // created again.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata lookup and drops the references to its item and to the service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The track info fields and scroll position let the
     * info dialog reopen where it was, and pendingItem lets an interrupted lookup start again.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadStatusUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while that dialog is showing.
        // Otherwise no position is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to build the full playlist from the resource arrays. An empty
     * playlist with path and modes goes into the manager's shared slot, and the intent carries the
     * four array resource ids, the file name and SAVE_AFTER_EXPANDING. The answer comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio598092_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same path string as the fixed playlist built in onCreate.
        playlistBuilder.path = "Audio598092" + "/" + "playlist_1038299_875146_598092";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityName = getClass().getName();

        Audio598092_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio598092_track_files);
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio598092_track_titles);
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio598092_track_descriptions);
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio598092_track_types);
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.FILENAME",
                "Audio598092_playlist.json");
        intent.putExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Shows the spinner now or, if the menu does not exist yet, once it is created.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, and scrolls to
     * the row savePlaybackState stored. It then runs any pending auto-play if the service is
     * bound. Auto-play starts only when the service is stopped or is paused on another playlist;
     * otherwise the request is dropped. For example, with autoPlayTrack 2 while the service plays
     * this playlist, nothing starts and autoPlayTrack returns to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity and separate from the file getPrefs uses;
        // savePlaybackState writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentIsMatching = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentIsMatching)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean currentIsMatching = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentIsMatching)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio598092_activity_title);
    }

    /**
     * Selects the track in the playlist and asks the service to play it. The item is taken through
     * the adapter's playlist, so nothing happens when the adapter, its playlist or the service is
     * missing. startService keeps playback going after the activity unbinds. If the service is not
     * bound, the same intent is also used to bind, and bindRequested makes onStop undo that
     * binding.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null?
                (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null):
                null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces the next updateControls to set the title from the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.bellaria.lagunoerhalimahterbaik.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, updates the indicator, and
     * stores the mode name under REPEAT_MODE with a blocking commit. A message is shown only if
     * one is given: menu choices pass null, so only the button gives feedback.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String playbackMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (playbackMessage != null && playbackMessage.length() > 0) {
            showToast(playbackMessage);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. On SHUFFLE the
     * activity's playlist reshuffles, and its order is copied to the service's playlist when the
     * item counts match or the service's list is empty, so both step through the same order. With
     * different counts the service's playlist shuffles on its own. For example, a 10-track order
     * goes to a 10-track service playlist, while a 12-track service playlist gets its own shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String playbackMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsMatch = false;
                Playlist active = playlist;
                if (active != null
                        && active.shuffleOrder != null) {
                    if (current.items == null
                            || current.items.size() == 0
                            || active.shuffleOrder.size() == current.items.size()) {
                        playlistsMatch = true;
                        current.shuffleOrder = new ArrayList<>(active.shuffleOrder);
                    }
                }

                if (!playlistsMatch) {
                    current.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs  = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (playbackMessage != null && playbackMessage.length() > 0) {
            showToast(playbackMessage);
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. Enum.valueOf never returns null,
     * so the playlist and service fallbacks below are reached only when getPrefs returns null; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index. refreshPlaylistView reads the row back to restore the scroll
     * position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu and keeps or removes the share and refresh actions by their flags. It
     * captures refreshMenuItem so that a spinner requested earlier through startProgressWhenReady
     * can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu, and its result decides whether the menu is shown.
        return super.setupOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries that match the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int checkedItem = mode == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off:
                        R.id.shuffle_mode_on;
                shuffleModeItem = subMenu.findItem(checkedItem);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItem;
                switch (mode) {
                case OFF:
                    checkedItem = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedItem = R.id.repeat_mode_all;
                    break;
                // An unknown mode falls back to the off entry.
                default:
                    checkedItem = R.id.repeat_mode_off;
                    break;
                }
                repeatModeItem = subMenu.findItem(checkedItem);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the stop, share, current-track, mode and refresh choices. The shuffle choices leave
     * handled false, so the base class also receives them, and the repeat choices count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.share:
            String message = "";
            // Share text prefers what the service plays: its now-playing text, unless that is the
            // no_track placeholder, followed by a space and the item's URI when the URI is
            // shareable. Otherwise the playlist's current item goes through buildShareText, and an
            // empty message falls back to the activity title.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem nowPlaying = audioService.getCurrentItem();
                if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += nowPlaying.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildShareText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                message = getString(R.string.listening_to, activityTitle);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);

            handled = true;
            break;

        case R.id.goto_current_track:
            // This entry only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is stored first, so refreshPlaylistView restores it when the
            // expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio598092_activity_title);

            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is known and holds a playlist that isSameAs the activity's;
        // control-bar updates and service broadcasts depend on it.
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The group id encodes the action and the item id carries the track index: 6 track info, 14
     * play, 16 pause, 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel the
     * download, 19 delete the cached file, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. onContextItemSelected decodes the same numbers (15 plays as 14 does and is not
     * offered). Groups 11 to 19 are offered only where their handlers would act.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

                // The current track while the service plays, prepares or pauses this playlist.
                boolean currentTrack = isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex)
                        && !audioService.isStopped();
                // Play is offered when the service is known and either the row is not the active
                // track or the active track is paused.
                if (audioService != null && (!currentTrack || audioService.isPaused())) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (currentTrack) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                }
                // Without the bound cache service a default CacheItem is used, so the position,
                // flag and status checks below still read a value.
                CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // Rewind needs the service and either the active track or a saved position above
                // 0.
                if (audioService != null && (currentTrack || cacheItem.position > 0)) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Download entries are offered for cacheable, non-live items that are not yet
                // flagged as cached.
                if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.flagged) {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
                if (cacheItem.status == CacheItem.Status.QUEUED
                        || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cacheItem.flagged) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                // A missing item still gets the sound and share entries below, under a generic
                // title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio; setRingtone
            // repeats this check.
            if (ringtoneEnabled
                    && isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id set in onCreateItemContextMenu; the item id is the track index. An item
     * id of -1 and unknown groups go to the base class, and every known group returns true even
     * when its conditions stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                case 1:
                    // A sound entry first needs the system write-settings grant. With it,
                    // requestStoragePermission checks storage access and sets the sound; without
                    // it, requestWriteSettings sends the user to the settings screen and
                    // onActivityResult resumes the request. Groups 2 and 3 follow the same path.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        }
                        else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        }
                        else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        }
                        else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Shares the chosen track's text, falling back to the activity title, or shows
                    // a toast when the item or the playlist is missing.
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = buildShareText(audioItem);
                                if (message.length() == 0) {
                                    String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                                    message = getString(R.string.listening_to, activityTitle);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // Download and play. The cache service gets a PendingIntent that, when fired,
                    // starts AudioService with PLAY for this track, this playlist's id, the title
                    // and the manager prefix. It also carries a nested PendingIntent that reloads
                    // the saved playlist file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // New request codes from IdGenerator keep this PendingIntent and the
                            // nested one apart from earlier ones, since PendingIntents with equal
                            // intents and request codes are shared.
                            int requestId = IdGenerator.nextId();

                            Playlist current = playlist;

                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.bellaria.lagunoerhalimahterbaik.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra(
                                    "com.bellaria.lagunoerhalimahterbaik.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra(
                                    "com.bellaria.lagunoerhalimahterbaik.extra.PLAYER_TYPE", 0);

                            if (current != null) {
                                playIntent.putExtra(
                                        "com.bellaria.lagunoerhalimahterbaik.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra(
                                    "com.bellaria.lagunoerhalimahterbaik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio598092_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.bellaria.lagunoerhalimahterbaik.extra.TITLE", title);
                            }

                            // Loads "Audio598092_playlist.json", the same file savePlaylist and
                            // loadPlaylist use.
                            Intent loadPlaylistIntent = Audio598092_PlaylistManager.loadIntent(this,
                                    "Audio598092" + "_" + "playlist.json");

                            playIntent.putExtra(
                                    "com.bellaria.lagunoerhalimahterbaik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                            PendingIntent successIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (successIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent to the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, successIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.bellaria.lagunoerhalimahterbaik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY_INTENT",
                                            successIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getString(R.string.Audio598092_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only, by the same two routes as above, with AUTOPLAY false and no
                    // PendingIntent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.bellaria.lagunoerhalimahterbaik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service to read the status. Only a queued
                    // or downloading URI sends FileDownloader a CANCEL with the current time and
                    // the cache file name.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            AudioCacheService cache = audioCacheService;
                            String uri = audioItem.uri;
                            if (cache.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cache.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent(
                                            "com.bellaria.lagunoerhalimahterbaik.FileDownloader.action.CANCEL",
                                            null, cache.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI",
                                            uri);
                                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.AUDIO_CACHE_FILENAME",
                                            cache.currentFilename);
                                    cache.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio598092_activity_title);
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio598092_activity_title);
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds.
                    if (audioService != null && playlist != null) {
                        boolean playingTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (playingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (playingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewind seeks to 0 when the row is the active track and also resets its saved
                    // position in the cache. For another row only the saved position is reset,
                    // which needs the cache service. The list is redrawn if anything changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playingTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (playingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.bellaria.lagunoerhalimahterbaik.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info: pendingItem is stored before showDialog so that onPrepareDialog
                // starts the lookup for it.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the group and track first, because the permission callbacks only carry the request
     * code. The group maps to a ringtone type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
     * TYPE_ALARM, the values getRingtoneTypeName accepts.
     */
    private void requestStoragePermission(int saveType, int trackIndex) {
        pendingPermissionGroup = saveType;
        pendingPermissionTrack = trackIndex;

        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage access already granted, the sound is set at once and the pending request
        // cleared.
        if (writePermission == PackageManager.PERMISSION_GRANTED) {
            switch (saveType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionTrack = -1;
        } else {
            // After an earlier refusal a rationale dialog is shown first. OK requests the
            // permission with the group as request code, and the cancel button or back clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio598092.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(message, onClickListener, onCancelListener);

                return;
            } else {
                // Otherwise the permission is requested directly, with the group as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        saveType);
                return;
            }
        }
    }

    /**
     * Builds the permission explanation dialog. Both buttons share one listener, which tells them
     * apart by its which argument, and back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        // Negative button: "Cancel" with the same click listener
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * The request code is the group from requestStoragePermission, so 1, 2 and 3 set the ringtone,
     * notification or alarm sound for the stored track when the first result is granted. The
     * pending request is cleared on every path, including denials and other codes. For example,
     * code 2 with a grant sets the track in pendingPermissionTrack as notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int group, String[] permissions, int[] grantResults) {
        switch (group) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(group, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks for the system write-settings grant. OK opens the settings screen for this package with
     * request code 50, which onActivityResult handles, and cancel or back clears the pending
     * request.
     */
    private void requestWriteSettings(int group, int trackIndex) {
        pendingPermissionGroup = group;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.bellaria.lagunoerhalimahterbaik"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                        break;

                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M); earlier versions get true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this): true;
    }

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK_INFO = 3;

    private View trackInfoView;

    /**
     * True while the info dialog is open. onMetadataLoaded sets it and the dialog's OK and cancel
     * listeners clear it; it is saved so that the dialog's contents are refreshed after
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info dialog, saved across recreation and reapplied by
     * updateTrackInfoView; it is reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections; a null or empty text hides its section in
     * updateTrackInfoView.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Index of this class in activity_000_classes, found in onCreate; ActivityTitles uses it for
     * the fallback share text.
     */
    int activityIndex = -1;

    /**
     * The item whose info is being fetched; it is saved as a parcelable so that the lookup
     * restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    TrackMetadataTask pendingTask;

    /**
     * Status page URL last recorded as bad, which needsMetadata skips. It is volatile, so a write
     * made on another thread is visible here.
     */
    volatile String lastBadStatusUrl;

    /**
     * Receives a finished lookup. It clears the pending state at once and posts the UI work to
     * handler, so that work runs on the activity's thread: the progress dialog is removed, the
     * fields are filled, the scroll is reset and the info dialog is shown.
     */
    void onMetadataLoaded(final AudioItem item, final TrackMetadata result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, result);

                    trackInfoScrollY = 0;

                    updateTrackInfoView();
                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);

                    needsMetadata(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata result) {
        // Metadata counts only when it is not the TrackMetadata.empty() object, compared by
        // reference.
        if (result != null && result != TrackMetadata.empty()) {
            String systemLineSep = System.getProperty("line.separator");

            // With a song title, the title becomes the item title, a blank line and the song
            // title. For example, Radio and Tune give Radio, an empty line, then Tune.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title;
                trackInfoTitle += systemLineSep;
                trackInfoTitle += systemLineSep;
                trackInfoTitle += result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // The stream block has five lines: online or offline depending on whether streamStatus
            // is non-zero, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = getString(result.streamStatus != 0 ?
                            R.string.metadata_status_online:
                            R.string.metadata_status_offline)
                    + systemLineSep
                    + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)
                    + systemLineSep
                    + getString(R.string.metadata_peak_listeners,
                            result.peakListeners)
                    + systemLineSep
                    + getString(R.string.metadata_max_listeners,
                            result.maxListeners)
                    + systemLineSep
                    + getString(R.string.metadata_bitrate,
                            result.bitrate);
        }
        else {
            // Without metadata only the title is set, and the empty stream text hides that
            // section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied here, so those sections stay hidden after this
        // method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL or for the one last recorded in lastBadStatusUrl, so that URL is not
     * queried again.
     */
    private boolean needsMetadata(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Creates the two managed dialogs; later showings reuse them until removeDialog. Cancelling
     * the progress dialog stops the running lookup, and the info dialog's OK or cancel clears
     * showingTrackInfo so the dialog is not refreshed after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because updateTrackInfoView fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Dialog title
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the progress dialog, starts the lookup for pendingItem: StreamInfoTask for live streams,
     * AssetMetadataTask for items in the app's assets and MetadataTask for all others. Each task
     * is stored in pendingTask so it can be cancelled. With no pendingItem, the progress dialog is
     * removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog and again when managed dialogs are restored after recreation.
        if (id == DLG_TRACK_INFO) {
            // Refreshes the reused info view from the current fields only while the dialog is
            // meant to be showing.
            if (showingTrackInfo) {
                updateTrackInfoView();
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless their status page was recorded as bad. In
                // that case the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (needsMetadata(StreamInfoTask.statusPageUrl(item.uri))) {
                        pendingItem = item;
                        // A status reaches onMetadataLoaded through StreamInfoListener, which also
                        // records a failed page in lastBadStatusUrl; a failed lookup ends with the toast.
                        StreamInfoTask metadataTask = new StreamInfoTask(new TrackMetadataTask.Listener() {
                            @Override
                            public final void onTaskFinished(TrackMetadata result) {
                                if (result == null) {
                                    pendingTask = null;
                                    pendingItem = null;
                                    new TrackInfoErrorToast(Audio598092.this).run();
                                }
                            }
                        }, new StreamInfoListener(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    onMetadataLoaded(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;
                // A file's tags are shown by ShowTrackInfoCallback; a failed read ends with its toast.
                final TrackMetadataTask.Listener listener = new TrackMetadataTask.Listener() {
                    @Override
                    public final void onTaskFinished(TrackMetadata result) {
                        pendingTask = null;
                        pendingItem = null;
                        if (result != null) {
                            new ShowTrackInfoCallback(Audio598092.this, item).onTrackInfo(result);
                        } else {
                            new TrackInfoErrorToast(Audio598092.this).run();
                        }
                    }
                };

                // Asset items open a file descriptor under the playlist's folder, if it has one;
                // for example, folder music and file a.mp3 give music/a.mp3.
                if (item.isAsset()) {
                    AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                    pendingTask = metadataTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoWithoutMetadata(this, item));
                        }
                    }
                    return;
                }

                // All other items are read by URI with MetadataTask.
                MetadataTask metadataTask = new MetadataTask(listener);
                pendingTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }

            // There is no item to look up, so the dialog is removed through a post, which runs
            // after the current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Empties the track info fields before they are filled for a new track.
     */
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    void prepareTrackInfoDialog() {
        // Makes the info dialog open scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Puts the track info fields into the info dialog's views once they exist. Each section is
     * shown only when its text is non-empty.
     */
    void updateTrackInfoView() {
        if (trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                }
                else {
                    // An empty title falls back to the track_has_no_title text rather than hiding
                    // the line.
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }

            View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeadingView != null)
                    descHeadingView.setVisibility(View.VISIBLE);
                if (descLineView != null)
                    descLineView.setVisibility(View.VISIBLE);
                if (descTextView != null) {
                    descTextView.setText(trackInfoDescription);
                    descTextView.setVisibility(View.VISIBLE);

                    // The scroll position is restored in a post, so it applies after the new text
                    // is laid out.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else {
                if (descHeadingView != null)
                    descHeadingView.setVisibility(View.GONE);
                if (descLineView != null)
                    descLineView.setVisibility(View.GONE);
                if (descTextView != null)
                    descTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Returned from the write-settings screen
            // With the grant, a stored request goes on to the storage permission step; without it,
            // the request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionTrack);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it also counts as one.
     */
    private boolean isPhone() {
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phone;
    }

    /**
     * Checks that external storage is mounted, that the track exists, that it is not a live stream
     * and, for ringtones, that the device is a phone, and shows a toast with the reason otherwise.
     * SetRingtoneService then gets the item, the playlist folder and the RingtoneManager type, and
     * it reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex): null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType))
                    , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds the share text: the title, then whichever of artist, album and year are present, in
     * parentheses and separated by commas, then the URI if it is shareable, all wrapped in the
     * listening_to string. For example, title Song, no artist, album Best and year 2001 give Song
     * (Best, 2001). Without a title, the URI alone is used.
     */
    private String buildShareText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean withArtist = false;
                boolean withAlbum = false;
                boolean withYear = false;
                if (artist != null && artist.length() > 0) {
                    withArtist = true;
                }
                if (album != null && album.length() > 0) {
                    withAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    withYear = true;
                }
                if (withArtist || withAlbum || withYear) {
                    message = trackTitle + " (";
                    if (withArtist) {
                        message += artist;
                        if (withAlbum) {
                            message += ", " + album;
                        }
                        if (withYear) {
                            message += ", " + year;
                        }
                    } else if (withAlbum) {
                        message += album;
                        if (withYear) {
                            message += ", " + year;
                        }
                    } else if (withYear) {
                        message += year;
                    }
                    message += ")";
                }
                else
                    message = trackTitle;

                if (audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
            else {
                String specifier = audioItem.uri;
                if (specifier != null && specifier.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        // A null item gives an empty message inside listening_to.
        return getString(R.string.listening_to, message);
    }

    /**
     * Dispatches control-bar clicks by view id. Play hands the playlist to the service and plays
     * its current index, or 0 with no playlist. Previous and next go through the service when it
     * plays this playlist; otherwise they only move the playlist's index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bellaria.lagunoerhalimahterbaik.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio598092_activity_title);
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    /**
     * Shows the progress view in place of the refresh action, or records the request so that
     * onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and syncs the control bar with the service. When the service
     * plays this playlist, the bar's range becomes the track duration, the position and times are
     * filled, the ticker starts if playing, and a listener seeks on user drags. Otherwise the bar
     * is disabled, the times and title reset to 0:00 and no_track, blinking stopped and the list
     * redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached or no real text is shown,
                    // so text such as a message from the ERROR broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    // -1 means there is no position yet, and 0:00 is shown.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.formatTime(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.formatTime(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayButtonState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio598092_playlist.json with the given maximum age in
     * milliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.action.LOAD",
                null, this, Audio598092_PlaylistManager.class);
        intent
                .putExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.FILENAME",
                        "Audio598092_playlist.json");
        intent.putExtra(
                "com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Passes the current playlist through the manager's shared slot, then asks the manager to save
     * it to the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.action.SAVE",
                null, this, Audio598092_PlaylistManager.class);
        intent
                .putExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.FILENAME",
                        "Audio598092_playlist.json");

        Audio598092_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    private void setPlayButtonState(boolean playing) {
        // Exactly one of play and pause is shown, and pause only while a track of this playlist is
        // playing.
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; any other mode sets the
     * shuffle icon tinted with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending tinted
     * with primaryColor; OFF and any other value use the plain icon tinted with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are read from preferences, so the icons follow the stored choice rather than the
     * playlist object.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One toast that showToast reuses, so a new message replaces the one on screen.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are looked up lazily, and each setter does nothing if the layout
     * lacks its view.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a view, so later checks see the latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Removes the pending blink, marks the scheduler idle and leaves the time visible; it does
     * nothing while the time view has not been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            BlinkScheduler scheduler = blinker;
            scheduler.handler.removeCallbacks(scheduler.runnable);
            scheduler.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking after the scheduler's delay; the running flag keeps a second call from
     * posting twice.
     */
    private void startBlink() {
        if (blinker != null) {
            BlinkScheduler scheduler = blinker;
            if (!scheduler.running) {
                scheduler.handler.postDelayed(scheduler.runnable, scheduler.delayMillis);
                scheduler.running = true;
            }
        }
    }

    /**
     * Moves the seek bar to 0 and shows 0:00; the Stopped broadcast uses it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the bound cache service maps the name to a path that exists; false without the
     * service or with an empty name.
     */
    private boolean fileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    // when the playlist differs from the one the service is playing.
    private void syncWithService(Playlist target) {
        // Comes back to the activity's own playlist below. If that object differs from the
        // service's, the two count as the same only when all eleven listed fields compare equal.
        // A null activity playlist counts as different.
        if (audioService != null && target != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                Playlist active = playlist;
                boolean sameAsCurrent = true;
                if (active != current) {
                    if (active instanceof Playlist) {
                        Playlist other = active;
                        if (!ValueUtils.areEqual(current.path, other.path)
                                || !ValueUtils.areEqual(current.id, other.id)
                                || !ValueUtils.areEqual(current.title, other.title)
                                || !ValueUtils.areEqual(current.folder, other.folder)
                                || !ValueUtils.areEqual(current.shuffleMode, other.shuffleMode)
                                || !ValueUtils.areEqual(current.updateMode, other.updateMode)
                                || !ValueUtils.areEqual(current.repeatMode, other.repeatMode)
                                || !ValueUtils.areEqual(current.activityName, other.activityName)
                                || !ValueUtils.areEqual(current.items, other.items)
                                || !ValueUtils.areEqual(current.shuffleOrder, other.shuffleOrder)
                                || current.getCurrentIndex() != other.getCurrentIndex()) {
                            sameAsCurrent = false;
                        }
                    } else {
                        sameAsCurrent = false;
                    }
                }
                // A playlist that differs from the service's is handed over only if the service's
                // playlist isSameAs the target; otherwise the method returns without touching the
                // service.
                if (!sameAsCurrent) {
                    if (!current.isSameAs(target)) {
                        return;
                    }
                    // Finds where the service's playing item sits in the target. The service's
                    // index is kept when its item matches the playing one; otherwise the target is
                    // searched by equals, then by URI ignoring case, and the search ends at -1 if
                    // neither finds it. For example, if the service's index points elsewhere and
                    // the playing URI is a.mp3, a target with no equal item but A.MP3 at index 2
                    // gives 2.
                    int keepPos = current.getCurrentIndex();
                    keepPosition: {
                        if (keepPos == -1 || !AudioItem.areSame(current.getItem(keepPos), audioService.getCurrentItem())) {
                            AudioItem playing = audioService.getCurrentItem();
                            if (playing != null) {
                                foundItem: {
                                    if (target.items != null && playing != null) {
                                        int size = target.items.size();
                                        for (keepPos = 0; keepPos < size; keepPos++) {
                                            if (playing.equals(target.items.get(keepPos))) {
                                                break foundItem;
                                            }
                                        }
                                    }
                                    keepPos = -1;
                                }
                                if (keepPos == -1) {
                                    String uri = playing.uri;
                                    if (target.items != null && uri != null) {
                                        int size = target.items.size();
                                        for (keepPos = 0; keepPos < size; keepPos++) {
                                            if (uri.equalsIgnoreCase(target.items.get(keepPos).uri)) {
                                                break keepPosition;
                                            }
                                        }
                                        keepPos = -1;
                                    } else {
                                        keepPos = -1;
                                    }
                                }
                            } else {
                                keepPos = -1;
                            }
                        }
                    }
                    // Only a valid index is applied; -1 leaves the target's own index alone.
                    if (target.isValidIndex(keepPos)) {
                        target.setCurrentIndex(keepPos);
                    }
                }
                // The target takes on the service's player state before it is handed over.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.retryCount = 0;
        }
    }

    /**
     * Scans the playlist once the cache service is bound and the playlist is there. A scan still
     * running is cancelled first, so the one onStop cancels is the only one left.
     */
    private void startScan() {
        if (cacheBound && playlist != null) {
            if (scanTask != null) {
                scanTask.cancel(true);
            }
            scanTask = new ScanCacheTask();
            scanTask.activity = this;
            scanTask.execute();
        }
    }

    // Reconciles the cache state of every playlist item with the files on storage
    // and with what the audio service is currently playing.
    final class ScanCacheTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by startScan before execute; doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio598092 activity;

        /**
         * Redraws the list only when the scan changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean scanned = (Boolean)result;

            if (!isCancelled() && scanned && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist in the background and reconciles each tracked item. A flagged item
         * whose file is gone loses the flag, and a downloaded but unflagged item gains it if its
         * file exists or goes back to NONE if it does not. With the service known, queued items
         * are downloaded again when connected, stale PLAYING or STREAMING marks become STOPPED,
         * and the item being played gets STREAMING, PLAYING or PAUSED. Returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean scanned = false;

            if (current != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, since cached files only need to be read.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean connected = ConnectivityUtils.isConnected();

                if (activity.audioService != null) {
                    // Items are matched against the service's current item only when the service
                    // plays this playlist.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playingPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.getTrackCount();
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem;
                            // URIs are normalized and then compared ignoring case.
                            if (playingItem != null && audioItem.uri != null && playingItem.uri != null) {
                                isPlayingItem = AudioItem.normalizeUri(audioItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            } else {
                                isPlayingItem = false;
                            }
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(mediaMounted && activity.fileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        scanned = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mediaMounted && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    scanned = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued item is sent to download again only when connected and
                                // only if it is cacheable and not live.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    scanned = true;
                                }
                            }
                            if (playingPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused, for
                                    // example stopped or preparing, keeps its status and does not
                                    // count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                scanned = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the flag and file checks run.
                    int count = activity.playlist.getTrackCount();
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    if (mediaMounted && activity.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaMounted && activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                scanned = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(scanned);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from the audio service's broadcasts, ignoring all of them unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.bellaria.lagunoerhalimahterbaik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.STATE");
                intent.getIntExtra("com.bellaria.lagunoerhalimahterbaik.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                // Preparing shows pause and resets the time, and Playing refreshes all controls.
                // Stopped resets the bar and blanks the title unless it already shows no_track,
                // and Paused shows play and starts blinking. The list is redrawn after every state
                // change.
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayButtonState(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updateControls();
                    setPlayButtonState(true);
                    stopBlink();
                    break;
                case Stopped:
                    resetSeekBar();
                    setPlayButtonState(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    setPlayButtonState(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position moves the bar and the time text; a missing extra
                    // counts as 0.
                    int position = intent.getIntExtra("com.bellaria.lagunoerhalimahterbaik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real title already
                // shown is replaced by an empty one.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped) {
                    boolean showStatusText = statusText == null || statusText.equals(getString(R.string.no_track));
                    if (!showStatusText) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bellaria.lagunoerhalimahterbaik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bellaria.lagunoerhalimahterbaik.broadcast.ERROR".equals(action)) {
                // The error text replaces the title.
                String message = intent.getStringExtra("com.bellaria.lagunoerhalimahterbaik.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the
     * activity's one, gets the stored modes, is synced with the service and shown, and the cache
     * scan restarts. A missing saved file starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service is
                // known and holds either no playlist or the same one.
                boolean playingPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio598092_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService keeps the service's playing track selected in the new
                    // playlist when the two match.
                    syncWithService(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The loaded playlist, now carrying the current modes, is saved back.
                    savePlaylist();

                    // The service switches to the new object only if it held the old playlist or
                    // none.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }

                    startScan();
                }
            } else if ("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio598092_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The expanded playlist is built in order, so SHUFFLE needs a new order.
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                        playlist.shuffle();

                    syncWithService(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    startScan();
                }
                // The spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // ERROR_EXPANDING is the only status that changes the screen, by stopping the
                    // spinner.
                    PlaylistState state = PlaylistState.valueOf(status);
                    switch (state) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.bellaria.lagunoerhalimahterbaik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
