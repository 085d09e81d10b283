/*
 * Drives SetRingtoneService on this thread. setAs builds an intent holding an asset AudioItem, the
 * asset folder and a ringtone type, then calls onHandleIntent directly. It idles the main looper
 * so the local broadcast is delivered, and requires exactly one answer. One test checks that, for
 * each type, the system default points at a MediaStore row with the asset's exact bytes, stored
 * under the type's directory with only that type's flag set. The other checks that an absent asset
 * answers with an error naming the file.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The service reads the item's file from this asset folder, and the test reads the reference
     * bytes from the same place.
     */
    private static final String FOLDER = "Audioplayer_1616208228_2a623dcf70/playlist_5";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the service on one item and returns the broadcast it answers with. */
    private Intent setAs(final String file, final int type) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Listens for both outcomes, so a failure shows up as one ERROR broadcast and not as a
        // missing answer.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(file, "Lion", "A lion roaring", AudioItem.TrackType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent runs on the test thread, so the broadcast has been sent before the looper
        // is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer per request: either the ringtone was set or there was an error, never
        // both.
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] sound;
        try (InputStream in = context.getAssets().open(FOLDER + "/lion_roar.wav")) {
            sound = in.readAllBytes();
        }
        // The three arrays line up by index, so types[i] is checked against dirs[i] and flags[i].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setAs("lion_roar.wav", types[i]).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (InputStream in = resolver.openInputStream(uri)) {
                assertArrayEquals(sound, in.readAllBytes());
            }
            try (Cursor row = resolver.query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                // For example, TYPE_ALARM must land in a RELATIVE_PATH that starts with
                // DIRECTORY_ALARMS.
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[i]));
                for (String flag : flags) {
                    // Only the flag for this type may be 1; the other two must be 0.
                    assertEquals(flag, flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
                }
            }
        }
    }

    @Test
    public void missingAssetAnswersError() {
        Intent answer = setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, answer.getAction());
        // The error message must name the asset that could not be opened.
        assertTrue(answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
    }
}
