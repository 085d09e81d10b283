/*
 * Drives the Audioplayer_1616208184_e1658dd910 screen under Robolectric through its buttons,
 * options menu and context menu. The Soundboards helper serves the sounds over HTTP, opens the
 * activity, runs the services it starts and closes everything afterwards. Each tap is followed by
 * Soundboards.runServices so the bound SoundboardService handles the resulting intents before
 * player() state is checked.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer184Test {
    private HttpServer server;
    private ActivityController<Audioplayer_1616208184_e1658dd910> controller;
    private Audioplayer_1616208184_e1658dd910 screen;

    @Before
    public void open() throws Exception {
        server = Soundboards.serve();
        controller = Soundboards.open(Audioplayer_1616208184_e1658dd910.class);
        screen = controller.get();
    }

    @After
    public void close() {
        Soundboards.close();
        Soundboards.stop(server);
    }

    private AudioService player() {
        // The SoundboardService instance Soundboards keeps for the bound player.
        return (AudioService) Soundboards.service(SoundboardService.class);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured and laid out by hand at 480 by 800 so the list creates holders for its rows
        // before findViewHolderForAdapterPosition is asked for one.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void click(final int id) throws Exception {
        screen.findViewById(id).performClick();
        // Runs the started services so the tap's intent reaches the player before the caller
        // asserts.
        Soundboards.runServices();
    }

    private Menu menu() {
        // A fresh menu passed through both create and prepare, so its checked items show the
        // current repeat mode.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A ';' follows every title, so four rows give "Dog;Cat;Bird;Parrot;".
            rows.append(adapter.getItem(i).title).append(';');
        }
        return rows.toString();
    }

    @Test
    public void opensWithItsSoundsAndPlaysATappedRow() throws Exception {
        assertEquals("Pets", screen.getTitle().toString());
        assertEquals("Dog;Cat;Bird;Parrot;", rows());
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        Soundboards.runServices();
        assertTrue(player().isPlaying());
        assertEquals("Cat", player().getCurrentItem().title);
    }

    @Test
    public void transportButtonsAndTheMenuStopDriveThePlayer() throws Exception {
        click(R.id.play);
        assertEquals("Dog", player().getCurrentItem().title);
        click(R.id.pause);
        assertTrue(player().isPaused());
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("Cat", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Dog", player().getCurrentItem().title);
        click(R.id.stop);
        assertTrue(player().isStopped());
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.stop);
        Soundboards.runServices();
        assertTrue(player().isStopped());
    }

    @Test
    public void repeatModeFromTheMenuAndTheIndicatorIsStoredAndChecked() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("OFF", screen.getSharedPreferences("com.Lorvorix.FreeAnimalSoundRingtone.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsThePlayingRow() throws Exception {
        list().findViewHolderForAdapterPosition(3).itemView.performClick();
        Soundboards.runServices();
        // EXTINF lines give each following url its title, here Hamster then Parrot.
        Soundboards.m3u = "#EXTINF:1,Hamster\nhttp://sounds.localhost/hamster.wav\n#EXTINF:1,Parrot\nhttp://sounds.localhost/parrot.wav\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Soundboards.runServices();
        assertEquals("Dog;Cat;Bird;Hamster;Parrot;", rows());
        click(R.id.prev);
        assertEquals("Hamster", player().getCurrentItem().title);
    }

    @Test
    public void setsAWebSoundAsNotificationSoundFromTheLongPressMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Soundboards.longPress(screen, list().findViewHolderForAdapterPosition(3).itemView, 2);
        Soundboards.assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "Parrot");
    }

    @Test
    public void downloadAndPlayPlaysInTheBoundPlayerThatStopStops() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RoboMenuItem download = new RoboMenuItem(3);
        download.setGroupId(11);
        screen.onContextItemSelected(download);
        Soundboards.runServices();
        assertTrue(player().isPlaying());
        assertEquals("Parrot", player().getCurrentItem().title);
        click(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItem() throws Exception {
        screen.pendingTrackInfoItem = new AudioItem("missing.wav", "Ghost", "No such sound", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Ghost", title.getText().toString());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() throws Exception {
        RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // get() blocks until the background fetch is done; the idle after it then runs its
        // main-thread result before the activity is recreated.
        screen.trackInfoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds the activity as a rotation would, and the info dialog must still be
        // showing with Bird as its title.
        screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bird", title.getText().toString());
    }
}
