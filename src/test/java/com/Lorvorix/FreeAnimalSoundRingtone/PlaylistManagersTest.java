/*
 * Tests every board's playlist manager service through reflection. manager(id) finds the class for
 * an id, call reaches its static current-playlist accessors, and run hands an intent straight to
 * onHandleIntent. While that runs, a LocalBroadcastManager receiver records each broadcast as one
 * "NAME STATUS target" string. A loopback HTTP server starts before each test and is reached
 * through the http proxy properties; it serves the m3u and pls bodies that EXPAND fetches.
 * duringFetch lets a test observe or cancel a manager while it waits on that fetch. The current
 * playlist is static per manager, so each test sets it before sending work.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Each id picks one manager class through manager(id) and one prefix for that manager's
     * actions and broadcasts; the loops run the same checks against all of them.
     */
    private static final String[] IDS = {"092_f12ce04b71", "127_8dbb376053", "143_43e71ed87d", "152_a1c375a4eb",
            "174_571f343de6", "184_e1658dd910", "197_2649a35f8a", "210_fbf4194e54", "228_2a623dcf70",
            "245_34552869ea", "256_a0d66a37b1"};
    private static final String PACKAGE = "com.Lorvorix.FreeAnimalSoundRingtone.";
    /**
     * Extra keys carry no board id, so one prefix serves every manager, unlike actions and
     * broadcasts, which do carry one.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * Serves as the playlist id for expand tests and as the name prefix of the string-array
     * resources that expand(id) passes to the manager.
     */
    private static final String BOARD = "Audioplayer_1616208184_e1658dd910";
    private final Context app = RuntimeEnvironment.getApplication();
    /** Each broadcast: its name, status and file name or playlist id */
    private final List<String> sent = new ArrayList<>();
    private HttpServer server;
    /**
     * Runs inside the server's m3u handler before the body is written, so the manager is blocked
     * mid-fetch while it runs; the default does nothing.
     */
    private Runnable duringFetch = () -> { };

    private static Class<?> manager(String id) throws Exception {
        // For example, id "184_e1658dd910" resolves to PACKAGE +
        // "Audioplayer_1616208184_e1658dd910_PlaylistManager".
        return Class.forName(PACKAGE + "Audioplayer_1616208" + id + "_PlaylistManager");
    }

    private static Intent intent(String id, String action, String fileName) {
        // Action names put a dot before PlaylistManager where the class name has an underscore;
        // the FILENAME extra is added even when it is null, as for CANCEL.
        return new Intent(PACKAGE + "Audioplayer_1616208" + id + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Object call(String id, String method, Object... playlist) throws Exception {
        // Any argument selects the overload that takes a Playlist, and none selects the no-arg
        // getter; call(id, "setCurrentPlaylist", (Object) null) passes a one-element array holding
        // null, so it still reaches the setter.
        Method m = manager(id).getDeclaredMethod(method, playlist.length > 0 ? new Class<?>[] {Playlist.class} : new Class<?>[0]);
        // getDeclaredMethod also finds non-public methods, and invoke would throw
        // IllegalAccessException on them without this.
        m.setAccessible(true);
        return m.invoke(null, playlist);
    }

    private static IntentService create(String id) throws Exception {
        // The service is created so onCreate has run, but its worker thread never receives
        // anything; run calls onHandleIntent itself.
        return Robolectric.buildService(manager(id).asSubclass(IntentService.class)).create().get();
    }

    private List<String> run(String id, Intent intent) throws Exception {
        return run(id, create(id), intent);
    }

    /** Handles the intent as the service's worker thread does */
    private List<String> run(String id, IntentService service, Intent intent) throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this manager's five broadcasts match, so broadcasts from other managers never enter
        // sent.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PACKAGE + "Audioplayer_1616208" + id + ".PlaylistManager.broadcast." + name);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // Records the last action segment, the STATUS extra (shown as "null" when absent)
                // and FILENAME if present, else PLAYLIST_ID; a save gives "PLAYLIST_SAVED null
                // p.json".
                sent.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + " " + broadcast.getStringExtra(EXTRA + "STATUS") + " "
                        + (broadcast.hasExtra(EXTRA + "FILENAME") ? broadcast.getStringExtra(EXTRA + "FILENAME") : broadcast.getStringExtra(EXTRA + "PLAYLIST_ID")));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Cleared after registering, so the list holds only this intent's broadcasts; the same
        // list object is returned every time, so callers read it before the next run.
        sent.clear();
        Method handle = manager(id).getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The work runs on this thread, so every broadcast has already been sent when invoke
        // returns.
        handle.invoke(service, intent);
        // LocalBroadcastManager delivers through a main-looper handler, so the receiver only sees
        // the broadcasts once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering stops this receiver from appending to sent during later runs.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return sent;
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which the proxy properties then carry.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pets.m3u", exchange -> {
            duringFetch.run();
            // Two entries, and only the first has an EXTINF title, so the expanded playlist's
            // fourth item is titled "Parrot".
            byte[] body = "#EXTM3U\n#EXTINF:2,Parrot\nhttp://sounds.localhost/parrot.wav\nhttp://sounds.localhost/hamster.wav\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The board's m3u entry names sounds.localhost: the proxy setting points it at this server
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stop() {
        // Cleared so HTTP in later tests connects directly instead of to this stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** An EXPAND of the board's arrays into the given manager's current playlist */
    private Intent expand(String id) {
        // SAVE_AFTER_EXPANDING makes the manager save to pets.json after expanding, which is why
        // the expand test expects a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        Intent expand = intent(id, "EXPAND", "pets.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String[] extra : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
            expand.putExtra(EXTRA + extra[0] + "_RES_ID", app.getResources().getIdentifier(BOARD + "_track_" + extra[1], "array", app.getPackageName()));
        return expand;
    }

    private static String[] uris(Playlist playlist) {
        String[] uris = new String[playlist.size()];
        for (int i = 0; i < uris.length; i++)
            uris[i] = playlist.getItem(i).uri;
        return uris;
    }

    @Test
    public void everyManagerSavesAndLoadsItsPlaylist() throws Exception {
        for (String id : IDS) {
            // A distinct id per manager lets the test tell whether the loaded playlist came from
            // this manager's save.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("board" + id, null);
            builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            // Two assets in non-sorted order and one remote URL; the loaded URIs must keep this
            // order even with SHUFFLE set.
            String[] files = {"b.wav", "a.wav", "http://127.0.0.1/c.mp3"};
            call(id, "setCurrentPlaylist", builder.addTracks(files, files, files,
                    new String[] {"asset", "asset", "remote"}).build());
            assertEquals(id, "[PLAYLIST_SAVED null p.json]", run(id, intent(id, "SAVE", "p.json")).toString());
            // Clearing the current playlist proves that the playlist read back afterwards came
            // from p.json.
            call(id, "setCurrentPlaylist", (Object) null);
            assertEquals(id, "[PLAYLIST_LOADED null p.json]", run(id, intent(id, "LOAD", "p.json")).toString());
            Playlist loaded = (Playlist) call(id, "getCurrentPlaylist");
            assertArrayEquals(id, files, uris(loaded));
            assertEquals("board" + id, loaded.id);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
            assertEquals(AudioItem.TrackType.REMOTE, loaded.getItem(2).type);
        }
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        String id = "184_e1658dd910";
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // The timestamp is 25 × 3600 × 1000 = 90,000,000 ms before now, and a plain LOAD of
            // this file reports STALE.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 25 * 3600 * 1000L) + ",\"items\":[]}").getBytes());
        }
        assertEquals("[PLAYLIST_NOT_LOADED STALE old.json]", run(id, intent(id, "LOAD", "old.json")).toString());
        // The intent from createLoadIntent loads the same file without the age check, as the next
        // assertion shows.
        Intent anyAge = Audioplayer_1616208184_e1658dd910_PlaylistManager.createLoadIntent(app, "old.json");
        assertEquals("[PLAYLIST_LOADED null old.json]", run(id, anyAge).toString());
        // A file that was never written reports NOT_FOUND under its own name.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND none.json]", run(id, intent(id, "LOAD", "none.json")).toString());
    }

    @Test
    public void expandFetchesThePlaylistFileSavesItAndReportsItsStatus() throws Exception {
        final ContextWrapper context = new ContextWrapper(app);
        final List<Boolean> whileExpanding = new ArrayList<>();
        // Reads the three status flags while the manager is blocked on the server, so all three
        // must report work in progress.
        duringFetch = () -> {
            whileExpanding.add(Audioplayer_1616208228_2a623dcf70_PlaylistManager.isExpanding(context));
            whileExpanding.add(Audioplayer_1616208228_2a623dcf70_PlaylistManager.isLoadingOrExpanding(context));
            whileExpanding.add(Audioplayer_1616208228_2a623dcf70_PlaylistManager.isSavingOrExpanding(context));
        };
        Audioplayer_1616208228_2a623dcf70_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(BOARD, "Pets").build());
        // The expand broadcast names the playlist id, and the save broadcast that follows names
        // the file.
        assertEquals("[PLAYLIST_EXPANDED null " + BOARD + ", PLAYLIST_SAVED null pets.json]", run("228_2a623dcf70", expand("228_2a623dcf70")).toString());
        assertEquals("[true, true, true]", whileExpanding.toString());
        Playlist expanded = Audioplayer_1616208228_2a623dcf70_PlaylistManager.getCurrentPlaylist();
        // The board's three asset files come first, then the m3u entry replaced by the two URLs
        // from the served body.
        assertArrayEquals(new String[] {"dog_bark.wav", "cat_meow.wav", "bird_tweet.wav",
                "http://sounds.localhost/parrot.wav", "http://sounds.localhost/hamster.wav"}, uris(expanded));
        assertEquals("Parrot", expanded.getItem(3).title);
        // Once the run returns, the expanding state has been cleared.
        assertFalse(Audioplayer_1616208228_2a623dcf70_PlaylistManager.isSavingOrExpanding(context));
    }

    @Test
    public void everyManagerHandsTheExpandedPlaylistToThePlayerWaitingForIt() throws Exception {
        // Every media source reports a 1000 ms duration, so the player can prepare the remote
        // tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String id : IDS) {
            call(id, "setCurrentPlaylist", new Playlist.PlaylistBuilder(BOARD, null).build());
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            // The player asks for track 3 of BOARD before the playlist has any tracks; after
            // expanding, index 3 is the Parrot URL, which the title check confirms.
            player.onStartCommand(new Intent(player.getPlayAction()).putExtra(PACKAGE + "extra.TRACK_INDEX", 3)
                    .putExtra(PACKAGE + "extra.PLAYLIST_ID", BOARD).putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getBroadcast(app, 0, new Intent("load"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            run(id, expand(id));
            // assertSame requires the player to hold the manager's own playlist object rather than
            // an equal copy.
            assertSame(id, call(id, "getCurrentPlaylist"), player.getPlaylist());
            assertEquals("Parrot", player.getCurrentItem().title);
            player.onDestroy();
        }
    }

    @Test
    public void aPlsEntryExpandsIntoItsFileLines() {
        // Added to the server that serve() started, so the proxy setting routes sounds.localhost
        // here as well.
        server.createContext("/radio.pls", exchange -> {
            byte[] body = "[playlist]\nFile1=http://sounds.localhost/a.mp3?b=c\nTitle1=A\nNumberOfEntries=1\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String[] entry = {"http://sounds.localhost/radio.pls"};
        // A "pls" track is fetched while the playlist is built, and its one File1 line replaces
        // it, with the query string kept.
        Playlist radio = new Playlist.PlaylistBuilder(BOARD, null).addTracks(entry, entry, entry, new String[] {"pls"}).build();
        assertArrayEquals(new String[] {"http://sounds.localhost/a.mp3?b=c"}, uris(radio));
    }

    @Test
    public void cancelStopsALoadOrARunningExpand() throws Exception {
        String id = "245_34552869ea";
        Intent cancel = intent(id, "CANCEL", null);
        IntentService service = create(id);
        // The manager acts on CANCEL in onStartCommand, so the cancel is in place before the LOAD
        // is handled and that LOAD reports CANCELLED_LOADING.
        service.onStartCommand(cancel, 0, 1);
        assertEquals("[ERROR CANCELLED_LOADING none.json]", run(id, service, intent(id, "LOAD", "none.json")).toString());
        Playlist board = new Playlist.PlaylistBuilder(BOARD, null).build();
        Audioplayer_1616208245_34552869ea_PlaylistManager.setCurrentPlaylist(board);
        IntentService expanding = create(id);
        // The cancel is sent from the server thread while the manager waits on the fetch.
        duringFetch = () -> expanding.onStartCommand(cancel, 0, 1);
        assertEquals("[ERROR CANCELLED_EXPANDING " + BOARD + "]", run(id, expanding, expand(id)).toString());
        // A cancelled expand leaves the current playlist as the same object it was before.
        assertSame(board, Audioplayer_1616208245_34552869ea_PlaylistManager.getCurrentPlaylist());
        assertFalse(Audioplayer_1616208245_34552869ea_PlaylistManager.isLoadingOrExpanding(new ContextWrapper(app)));
        // Cancelling before any work makes every manager's next expand report CANCELLED_EXPANDING.
        for (String each : IDS) {
            call(each, "setCurrentPlaylist", board);
            IntentService cancelled = create(each);
            cancelled.onStartCommand(intent(each, "CANCEL", null), 0, 1);
            assertEquals(each, "[ERROR CANCELLED_EXPANDING " + BOARD + "]", run(each, cancelled, expand(each)).toString());
        }
    }
}
