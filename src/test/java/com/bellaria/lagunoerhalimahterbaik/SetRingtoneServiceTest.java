/*
 * Drives the ringtone service through its start intent and checks what it leaves behind: the
 * system setting, the media entry that setting points at, and the local broadcast it sends. listen
 * registers a receiver that records every outcome action in order. set starts the service with an
 * asset track and lets the harness deliver the intent and run the loopers until a broadcast
 * arrives, then takes the oldest action. One test installs the same track as ringtone and then as
 * alarm; the other checks that an unknown track only reports an error.
 */
package com.bellaria.lagunoerhalimahterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder both tests use: the first test takes its first file as the track, and every
     * start intent names it as the track's folder.
     */
    private static final String FOLDER = "Audio598092/playlist_1038299_875146_598092";
    private final SystemHarness system = new SystemHarness();
    /**
     * Received actions, oldest first; set removes the one it returns, so each call consumes one
     * broadcast.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BCAST_ERROR);
        // A filter must hold every category an intent carries, so adding the default one lets
        // broadcasts tagged with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screen does and waits for its broadcast. */
    private String set(String uri, int type) {
        Intent intent = new Intent(system.app, SetRingtoneService.class);
        // The item's uri is a file name inside FOLDER; the error test passes a name the folder
        // does not hold.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", "", AudioItem.Type.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        system.app.startService(intent);
        // await keeps delivering the recorded start to the service's onStartCommand and running
        // the loopers until the receiver has heard something, and throws if nothing comes in time.
        system.await(() -> !heard.isEmpty());
        return heard.remove(0);
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtoneAndAlarm() throws Exception {
        // The folder's first asset is the track under test, and its bytes are the reference that
        // every installed copy must equal.
        String name = system.app.getAssets().list(FOLDER)[0];
        byte[] bytes;
        try (InputStream in = system.app.getAssets().open(FOLDER + "/" + name)) {
            bytes = in.readAllBytes();
        }
        ContentResolver resolver = system.app.getContentResolver();
        String[] settings = { Settings.System.RINGTONE, Settings.System.ALARM_ALERT };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM };
        // The same track is installed twice, first as ringtone and then as alarm; index i picks
        // the matching setting, media flag, expected directory and type from the four parallel
        // arrays.
        for (int i = 0; i < 2; i++) {
            assertEquals(SetRingtoneService.BCAST_RINGTONE_SET, set(name, types[i]));
            // The setting holds the content URI of the entry the service inserted; the query then
            // checks that the entry's type flag is 1 and that its file sits in the directory
            // Environment names for that type.
            Uri entry = Uri.parse(Settings.System.getString(resolver, settings[i]));
            try (Cursor c = resolver.query(entry, new String[] { flags[i], MediaStore.MediaColumns.DATA }, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(1, c.getInt(0));
                assertEquals(folders[i], new File(c.getString(1)).getParentFile().getName());
            }
            // Reading back through the resolver shows the entry's content is a byte-for-byte copy
            // of the asset.
            try (InputStream in = resolver.openInputStream(entry)) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
    }

    @Test
    public void missingTrackBroadcastsError() {
        // The notification setting staying null shows that the failed start wrote nothing.
        assertEquals(SetRingtoneService.BCAST_ERROR, set("missing.ogg", RingtoneManager.TYPE_NOTIFICATION));
        assertNull(Settings.System.getString(system.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }
}
