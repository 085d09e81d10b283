/*
 * Tests AudioService as bound through SoundboardService. bind() takes the service from the binder
 * returned for a START intent, gives it a three-sound asset playlist and records every state
 * change and error broadcast in events. Tests send action intents straight to onStartCommand and
 * idle the main looper so posted work and broadcasts run before asserting.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.Lorvorix.FreeAnimalSoundRingtone.extra.";
    /** The STATE of each STATE_CHANGED and the message of each ERROR broadcast */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // Every source reports a 1000 ms duration and prepares with no delay, so idling 1001 ms
        // passes the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.STATE_CHANGED");
        filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A STATE_CHANGED broadcast carries STATE; an ERROR has none, so its message is
                // recorded instead.
                events.add(state != null ? state : intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        Intent start = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.soundboard.action.START");
        IBinder binder = Robolectric.buildService(SoundboardService.class, start).create().get().onBind(start);
        // The binder is a ServiceBinder whose serviceRef leads back to the created service, so
        // tests can call it directly.
        service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("board", "Board");
        builder.folder = "Audioplayer_1616208256_a0d66a37b1/playlist_8";
        playlist = build(builder, "cow_moo.wav", "duck_quack.wav", "sheep_baa.wav");
        service.setPlaylist(playlist);
    }

    private static Playlist build(Playlist.PlaylistBuilder builder, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        // Passes the same names for the first three arrays and "asset" as every type.
        return builder.addTracks(files, files, files, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index leaves TRACK_INDEX out, for actions that work on the current track.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * assertSame requires the very item object from the playlist, not just an equal one.
     */
    private void assertPlaying(int index) {
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(index), service.getCurrentItem());
    }

    @Test
    public void playsPausesStepsAndStops() {
        send(service.getPlayAction(), 1);
        assertPlaying(1);
        assertEquals("PLAYING", events.get(events.size() - 1));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getNextAction(), -1);
        assertPlaying(2);
        send(service.getPreviousAction(), -1);
        assertPlaying(1);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("STOPPED", events.get(events.size() - 1));
    }

    @Test
    public void missingSoundStopsWithError() {
        service.setPlaylist(build(new Playlist.PlaylistBuilder("other", null), "gone.wav"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play gone.wav", events.get(events.size() - 1));
    }

    @Test
    public void endOfLastTrackFollowsRepeatMode() {
        // Each pass plays the last track and idles just past its 1000 ms length. OFF must stop,
        // ALL_TRACKS must wrap to index 0, and any other mode must replay index 2.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            playlist.repeatMode = mode;
            send(service.getPlayAction(), 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
            if (mode == Playlist.RepeatMode.OFF) {
                assertTrue(service.isStopped());
            } else {
                assertPlaying(mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2);
            }
        }
    }

    @Test
    public void playsOnceItsPlaylistIsLoaded() {
        service.setPlaylist(null);
        Intent load = new Intent(RuntimeEnvironment.getApplication(), SoundboardService.class);
        Intent play = new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(RuntimeEnvironment.getApplication(), 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(1);
    }
}
