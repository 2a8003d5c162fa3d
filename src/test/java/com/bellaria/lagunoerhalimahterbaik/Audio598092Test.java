/*
 * Robolectric tests that launch the activity through StartApp, with AudioService and
 * AudioCacheService bindable in a SystemHarness. They drive the activity as a user would, then
 * check both the views and the service's state. Every action is followed by a harness pump, idle
 * or await before its checks. Rows are addressed by their index among the list's children. The
 * track names the tests expect put Low Tone at row 0 and Middle Tone at row 1, with High Tone
 * after Middle.
 */
package com.bellaria.lagunoerhalimahterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The playlist screen as a user starts it from the launcher, with its services joined by the
 * system's part (SystemHarness). Jobs 1 to 6.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio598092Test {
    private SystemHarness system;
    private ActivityController<Activity> controller;
    private Activity activity;
    private AudioService service;

    /**
     * MediaInfo takes a duration and a preparation delay, so each source is ready at once and
     * lasts 2000 ms, which the tap test reads back as a total of "0:02".
     */
    @Before
    public void setUp() throws Exception {
        // The device's part: every data source holds two seconds of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        system = new SystemHarness().bindable(AudioService.class).bindableFor(AudioCacheService.class,
                "com.bellaria.lagunoerhalimahterbaik.AudioCache.action.START");
        controller = StartApp.launch(system);
        activity = controller.get();
        service = system.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * False for both INVISIBLE and GONE.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * getChildAt counts only laid-out rows, so an index equals the track index only while the list
     * is unscrolled.
     */
    private View row(int index) {
        return StartApp.rows(activity).getChildAt(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        system.pump();
    }

    private void clickMenu(int id) {
        // Goes through the activity's options-item handling, not through a menu on screen.
        shadowOf(activity).clickMenuItem(id);
        system.pump();
    }

    /** Long-presses a row and picks the context entry with this title. */
    private void chooseContextEntry(int row, int titleId) {
        // The context menu appears as an alert dialog whose adapter holds the MenuItems, which the
        // loop below walks by title.
        row(row).performLongClick();
        system.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The loop has no other stop, so the title must be among the entries.
        int entry = 0;
        while (!activity.getString(titleId).equals(
                ((MenuItem) shadowOf(menu).getAdapter().getItem(entry)).getTitle().toString())) {
            entry++;
        }
        shadowOf(menu).clickOnItem(entry);
        system.pump();
    }

    private Intent sharedIntent() {
        // Each call takes the next started activity off the queue, so shares are checked in the
        // order they happened, and each is expected as a plain ACTION_SEND intent.
        Intent chosen = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chosen.getAction());
        return chosen;
    }

    private int repeatIcon() {
        // The resource the indicator's current drawable was created from, which lets the tests
        // tell the repeat icons apart.
        return shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsWithTitleTracksControlsAndBanner() {
        assertEquals(activity.getString(R.string.Audio598092_activity_title),
                ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        String[] titles = activity.getResources().getStringArray(R.array.Audio598092_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio598092_track_descriptions);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], StartApp.text(row(i), R.id.item_title));
            assertEquals(descriptions[i], StartApp.text(row(i), R.id.item_description));
        }
        // Row 0 is current before anything plays, while the transport still shows no track and
        // zero times.
        assertTrue(row(0).isActivated());

        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void tapPlaysTrackAndTransportActsThroughService() {
        row(1).performClick();
        system.pump();

        assertTrue(service.isPlaying());
        assertEquals("Middle Tone", service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        // The 2000 ms duration formats as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused the time blinks.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Next and previous work while paused, moving from Middle Tone to High Tone and back.
        click(R.id.next);
        assertEquals("High Tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Middle Tone", service.getCurrentItem().title);

        click(R.id.play);
        assertTrue(service.isPlaying());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 1500 ms
        // then formats as "0:01" because partial seconds are dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        system.idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        clickMenu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() {
        row(1).performClick();
        system.pump();
        clickMenu(R.id.refresh);
        // Waits for the reload to finish; the current row and the next track then show that the
        // reloaded playlist kept the playing track's index.
        system.await(() -> !Audio598092_PlaylistManager.isBusyLoading(activity));

        assertTrue(row(1).isActivated());
        click(R.id.next);
        assertEquals("High Tone", service.getCurrentItem().title);
    }

    @Test
    public void modesChangeByButtonsAndMenuAndSurviveRecreation() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Starting from OFF, presses step through ONE_TRACK, ALL_TRACKS and OFF in that order.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        clickMenu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        row(2).performClick();
        system.pump();
        // The info dialog is opened from row 0 while row 2 plays, so its title is that row's
        // track, not the playing one.
        chooseContextEntry(0, R.string.audio_context_menu_track_info);
        system.await(() -> "Low Tone".equals(StartApp.text(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)));

        controller.recreate();
        activity = controller.get();
        // With the info dialog saved as showing, the saved playlist is reloaded whatever its age.
        Intent load;
        // Service intents that the recreated activity starts before the LOAD one are delivered in
        // turn; the loop relies on a LOAD intent being started.
        while (!(load = shadowOf(activity.getApplication()).getNextStartedService()).getAction().endsWith(".LOAD")) {
            system.deliver(load);
        }
        assertEquals(0L, load.getLongExtra("com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
        system.deliver(load);
        system.pump();

        // The modes are kept and the menu checks them; the current row follows the service.
        Menu menu = new PopupMenu(activity, row(0)).getMenu();
        // A PopupMenu's menu is passed through both callbacks so that the checked states can be
        // read.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(row(2).isActivated());

        clickMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareBuildsTextFromWhatIsPlayingAndGoToCurrentTrackToasts() {
        row(2).performClick();
        system.pump();
        clickMenu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, service.getNowPlayingText()),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        // A long press on a row offers its context entries; Share shares that row's track.
        chooseContextEntry(0, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Low Tone"),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        // The test expects this toast here even though a track was tapped at the start.
        clickMenu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
