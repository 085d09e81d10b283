/*
 * Before each test, opens the board through Soundboards, keeps its bound player, marks external
 * storage mounted and grants the external write permission that setting a sound needs. Tests tap
 * rows, choose menu items or pick long-press entries, then call runServices so the started
 * services finish before the player state or the system default sound is checked. close tears
 * everything down after each test.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Soundboard 1616208228 as the launcher opens it, its player service bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Soundboard228Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private Audioplayer_1616208228_2a623dcf70 activity;
    private AudioService player;

    @Before
    public void open() throws Exception {
        activity = Soundboards.open(Audioplayer_1616208228_2a623dcf70.class).get();
        player = (AudioService) Soundboards.service(SoundboardService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void close() {
        Soundboards.close();
    }

    private View row(int position) {
        // Only rows that have been laid out have a view holder, so positions must be on screen.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithItsSoundsAndPlaysATappedRow() throws Exception {
        assertEquals("Wild Animals", activity.getTitle().toString());
        // On this board the row's item view is itself the TextView.
        assertEquals("Wolf", ((TextView) row(1)).getText().toString());
        row(1).performClick();
        Soundboards.runServices();
        assertTrue(player.isPlaying());
        assertEquals("Wolf", player.getCurrentItem().title);
    }

    @Test
    public void sharesThePlayingSound() throws Exception {
        row(0).performClick();
        Soundboards.runServices();
        // Row 0 plays first, and the share text names it, so row 0's title is "Lion".
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Lion", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLoadedPlaylistKeepsThePlayingSoundSelected() throws Exception {
        row(1).performClick();
        Soundboards.runServices();
        // The index is cleared so that it can only be set again by the activity's PLAYLIST_LOADED
        // handling.
        player.getPlaylist().setCurrentIndex(-1);
        String[] assets = {"asset", "asset", "asset"};
        // The playlist id is the activity class name, and the playing Wolf sits at index 2, so the
        // loaded playlist must come back with index 2 selected.
        Audioplayer_1616208228_2a623dcf70_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(activity.getClass().getName(), null)
                .addTracks(new String[] {"owl_hoot.wav", "lion_roar.wav", "wolf_howl.wav"}, new String[] {"Owl", "Lion", "Wolf"}, assets, assets).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Soundboards.runServices();
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void setsARingtoneFromTheLongPressMenuWithThePermissionsGranted() throws Exception {
        // Group 1 of the long-press menu on row 1 must make Wolf the default ringtone.
        Soundboards.longPress(activity, row(1), 1);
        Soundboards.assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "Wolf");
    }

    @Test
    public void withoutTheWriteSettingsGrantAsksForItBeforeSettingAnAlarmSound() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_DEFAULT leaves write-settings access ungranted, so the activity has to ask for it
        // first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Soundboards.longPress(activity, row(2), 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Soundboards.runServices();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Granting the permission and then returning RESULT_OK lets the activity finish setting
        // Owl as the alarm sound.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Soundboards.runServices();
        Soundboards.assertDefaultSound(RingtoneManager.TYPE_ALARM, "Owl");
    }
}
