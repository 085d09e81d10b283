/*
 * Drives AudioCacheService end to end under Robolectric. Each test sends action intents; runUntil
 * then plays the system by creating and starting the services asked for, destroying those that
 * stopped themselves and idling the main looper. Results are read from the local broadcasts that
 * receiver collects, from files on disk and from cache state. A loopback HttpServer serves three
 * paths: a 1000-byte audio file, an HTML page and a 6 MiB audio file. The large file stalls after
 * 3 MiB until the release latch opens, which lets cancel tests catch a download part way through.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The download cache end to end: intents to AudioCacheService, the services it starts (run here as
 * the system would run them) and files served by a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Ends with a dot, so every action and extra name is built as PACKAGE plus a suffix such as
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String PACKAGE = "com.Lorvorix.FreeAnimalSoundRingtone.";
    /**
     * 1048576 bytes, so /long.mp3 is 6291456 bytes and stalls after its first 3145728.
     */
    private static final int MIB = 1 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a class name to its one live instance. runUntil adds services as they are started and
     * removes those that stop; tearDown destroys whatever is left.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Every received intent in arrival order. broadcast() returns the first match, so a test
     * clears this list before waiting for a second broadcast with the same action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * A single count. Opening it lets a stalled /long.mp3 response write its remaining bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String accept;
    /**
     * Increases with each start, so every onStartCommand gets a fresh id starting at 1.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Set before any service is created, so the service sees mounted storage from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port, which url() reads back. A backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bark.mp3", ex -> answer(ex, "audio/mpeg", 1000, 0));
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", 100, 0));
        server.createContext("/long.mp3", ex -> answer(ex, "audio/mpeg", 6 * MIB, 3 * MIB));
        server.start();
        IntentFilter filter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        }
        // Every category an intent carries must be in the filter, so broadcasts sent with the
        // default category only match with this added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Registered under its class name so runUntil delivers cache intents to this same instance
        // instead of building a second one.
        running.put(AudioCacheService.class.getName(), Robolectric.setupService(AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Opened before server.stop so a handler thread blocked in answer can finish instead of
        // hanging the stop.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives a test: let go of its receivers.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service service : running.values()) {
            service.onDestroy();
        }
        // findCache reads a registry shared across instances; clearing the audio_cache.dat entry
        // keeps one test's cache from being found by the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Answers with length bytes of type; after the first pause bytes it waits for release. */
    private void answer(HttpExchange exchange, String type, int length, int pause) throws IOException {
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // Fixes the Content-Length at length, so the body must total exactly length bytes: pause
        // bytes first, then length minus pause.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[pause]);
            // Flushing before the wait puts the first part on the wire. The client can then report
            // progress and create the partial file while the rest is held back.
            out.flush();
            if (pause > 0) {
                release.await();
            }
            out.write(new byte[length - pause]);
        } catch (InterruptedException e) {
            // The handler may only throw IOException, so an interrupted wait is wrapped in one.
            throw new IOException(e);
        }
    }

    private AudioCacheService cache() {
        // Looked up on every call because savedCacheLoadsBack swaps in a new instance.
        return (AudioCacheService) running.get(AudioCacheService.class.getName());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        // Names the component explicitly so the intent lands in the started-services queue that
        // runUntil drains. A null value still adds the extra key, as SAVE_CACHE does.
        app.startService(new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra." + extra, value));
    }

    private Intent broadcast(String action) {
        // Returns the first intent with the full action, or null when none has arrived yet.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PACKAGE + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Plays the system until done: starts the services asked for, destroys those that called
     * stopSelf() (an IntentService stopping after a start id stays, as if more were queued) and
     * runs the main looper.
     */
    private void runUntil(BooleanSupplier done) throws Exception {
        // A 20 second deadline; the assertion fails the test instead of looping forever.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Iterator<Service> it = running.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                // A stop with id 0 counts as final. A stop with a start id leaves the service in
                // the map. Removal goes through the iterator so the map can change during the
                // loop.
                if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == 0) {
                    service.onDestroy();
                    it.remove();
                }
            }
            // Takes at most one queued start per turn, in the order they were started.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    // The first start of a class builds and creates it by reflection; later starts
                    // reuse that instance.
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                running.get(name).onStartCommand(intent, 0, ++startId);
            }
            // Runs posted main-thread work, including LocalBroadcastManager deliveries to
            // receiver. The sleep gives the download and HTTP threads time to move between turns.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void downloadLandsPinnedInTheCacheDirectoryAndDeleteRemovesIt() throws Exception {
        String url = url("/bark.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);

        File file = new File(broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
        assertEquals(1000, file.length());
        assertEquals("audio/*", accept);
        CacheItem item = cache().getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);

        send("DELETE", "FROM_URI", url);
        runUntil(() -> broadcast("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        // item was fetched before the delete, so its changed flag shows the delete edits the same
        // entry object rather than replacing it.
        assertFalse(item.pinned);
    }

    @Test
    public void aDownloadAlreadyInTheCacheLeavesTheNextOneToEndTheForeground() throws Exception {
        cache().setCurrentFile("audio_cache.dat");
        send("DOWNLOAD", "FROM_URI", url("/bark.mp3"));
        runUntil(() -> broadcast("AudioCache.broadcast.DOWNLOADED") != null && broadcast("AudioCache.broadcast.SAVED") != null);
        broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", url("/bark.mp3"));
        send("DOWNLOAD", "FROM_URI", url("/bark.mp3?again"));
        runUntil(() -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        runUntil(() -> broadcast("AudioCache.broadcast.SAVED") != null);
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        String url = url("/page.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> broadcast("AudioCache.broadcast.ERROR") != null);
        assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(url).state);
        assertFalse(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String url = url("/long.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> broadcast("FileDownloader.broadcast.PROGRESS") != null);
        File file = new File(cache().getFilePath(url));
        assertTrue(file.exists());

        cache().cancelDownload(url);
        runUntil(() -> !running.containsKey(FileDownloader.class.getName()));
        // The server is released only after the downloader has gone, so the rest of the body
        // cannot finish the download first.
        release.countDown();
        runUntil(() -> !file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(url).state);
        assertNull(broadcast("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void aCancelWithNoExtrasCancelsWhatRuns() throws Exception {
        String url = url("/long.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        runUntil(() -> broadcast("FileDownloader.broadcast.PROGRESS") != null);
        app.startService(new Intent(PACKAGE + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        runUntil(() -> cache().getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        cache().setCurrentFile("audio_cache.dat");
        cache().setItemState("bark", CacheItem.CacheState.DOWNLOADED);
        cache().setPinned("bark", true);
        // FILENAME is sent as null; the reload of audio_cache.dat below finding bark shows the
        // save went to the current file.
        send("SAVE_CACHE", "FILENAME", null);
        runUntil(() -> broadcast("AudioCache.broadcast.SAVED") != null);

        // A new process: nothing in memory; LOAD_CACHE brings the file back before it is made current.
        running.remove(AudioCacheService.class.getName()).onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        running.put(AudioCacheService.class.getName(), Robolectric.setupService(AudioCacheService.class));
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runUntil(() -> AudioCacheService.findCache("audio_cache.dat") != null);
        cache().setCurrentFile("audio_cache.dat");
        assertTrue(cache().getCacheItem("bark").pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem("bark").state);
    }

    @Test
    public void loadIfMissingMergesAnOlderCacheOnce() throws Exception {
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setState("moo", CacheItem.CacheState.DOWNLOADED);
        // getFileStreamPath points into the app's private files directory, where loadIfMissing
        // finds the file by bare name.
        File olderFile = app.getFileStreamPath("screen_cache.dat");
        older.write(olderFile);
        cache().setCurrentFile("audio_cache.dat");
        cache().setItemState("bark", CacheItem.CacheState.QUEUED);

        cache().loadIfMissing("screen_cache.dat");
        runUntil(() -> broadcast("AudioCache.broadcast.LOADED") != null && !olderFile.exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem("moo").state);
        assertEquals(CacheItem.CacheState.QUEUED, cache().getCacheItem("bark").state);
        assertTrue(AudioCacheService.findCache("audio_cache.dat").isTracked("moo"));

        // Emptied so the null check sees only what the second call starts.
        shadowOf(app).clearStartedServices();
        cache().loadIfMissing("screen_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
