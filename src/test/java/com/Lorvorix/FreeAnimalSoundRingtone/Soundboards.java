/*
 * Shared static helpers for the soundboard tests. open binds a single SoundboardService instance,
 * builds the screen and runs whatever services it started. service keeps one instance per class,
 * and runServices handles queued service starts until none are left. serve and stop manage the
 * loopback server and proxy properties; call serve before open when a screen fetches its m3u.
 * close must run after each test so stale screens and services cannot receive later broadcasts.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs soundboard screens under Robolectric as the app joins them: the player service bound, every
 * started service run, and 184's m3u served from a loopback server that the http proxy setting
 * points its host at.
 */
final class Soundboards {

    /**
     * One instance per service class; open and close both empty the map, so each screen gets fresh
     * services.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * serve resets it, and the handler reads it on every request, so a test can change the body
     * before a fetch.
     */
    static String m3u;

    private Soundboards() {
    }

    static HttpServer serve() throws IOException {
        m3u = "#EXTM3U\n#EXTINF:1,Parrot\nhttp://sounds.localhost/parrot.wav\n";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so any URL routed through the proxy gets the m3u
        // body.
        server.createContext("/", exchange -> {
            byte[] body = m3u.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange once the fixed-length body is written.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stop(HttpServer server) {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static <A extends Activity> ActivityController<A> open(Class<A> screen) throws Exception {
        // Clearing first makes the bind below use a new instance instead of one left from an
        // earlier screen.
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The binder comes from the same instance that service() returns later, so tests inspect
        // the player the activity is bound to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                service(SoundboardService.class).onBind(null));
        // setup takes the activity through create, start and resume, so it is visible and bound
        // before any rows are used.
        ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        runServices();
        return controller;
    }

    /**
     * Destroys the screens opened and the services run: LocalBroadcastManager outlives a test, so
     * they would take later tests' broadcasts.
     */
    static void close() {
        for (ActivityController<?> screen : screens) {
            // Running the full teardown lets each activity unregister its receivers.
            screen.pause().stop().destroy();
        }
        screens.clear();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Picks the entry of the given group from a row's long-press menu. */
    static void longPress(Activity screen, View row, int group) throws Exception {
        // Builds the menu the row itself creates, then selects every item in the matching group;
        // services those choices start are run afterwards.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
        runServices();
    }

    static void assertDefaultSound(int type, String title) {
        Application app = RuntimeEnvironment.getApplication();
        // Looks up the MediaStore row that the type's current default URI points at.
        try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), null, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals(title, sound.getString(sound.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
    }

    static Service service(Class<?> type) {
        // computeIfAbsent creates and starts a service only the first time its class is asked for.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
    }

    /**
     * Runs each service the app has started, an IntentService's work on this thread, until none is left.
     */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets posted work start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while earlier ones run are queued as well, so the loop continues until
        // the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type);
            // An IntentService's worker thread is never started here, so its protected
            // onHandleIntent is invoked by reflection on this thread.
            if (service instanceof IntentService) {
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each service delivers its broadcasts, and those may queue further
            // services.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
