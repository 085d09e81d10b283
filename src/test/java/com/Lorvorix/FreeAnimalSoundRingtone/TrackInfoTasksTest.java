/*
 * Runs UrlMetadataTask and MediaLoader against a local HttpServer on a free port. Each test blocks
 * on get() until the background work ends, then idles the main looper so the listener callbacks
 * queued there reach heard before the assertions read it.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Collects callbacks in arrival order: a TrackInfo, a DownloadResult, or an "url code" error
     * string; JUnit makes a fresh list per test.
     */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Only /7.html is served and every other path gets the server's 404, so the status test passes
     * only if MediaLoader fetches that path.
     */
    private static HttpServer serve(final String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void tagsOfARemoteFileReachTheListener() throws Exception {
        HttpServer server = serve("");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/moo.mp3";
        // The shadow returns the year only for a source equal to this URL with no headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        new UrlMetadataTask(heard::add).execute(url).get();
        server.stop(0);
        // Without idling, the queued onPostExecute callbacks never run and heard stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2020", ((TrackInfo) heard.get(0)).year);
    }

    @Test
    public void statusPageFillsTheResultAndASilentServerGivesTheEmptyOne() throws Exception {
        HttpServer server = serve("<html><body>3,1,10,50,2,128,Moo, live</body></html>");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        MediaLoader.DownloadListener listener = new MediaLoader.DownloadListener() {
            @Override
            public void onResult(final DownloadResult result) {
                heard.add(result);
            }

            @Override
            public void onError(final String url, final int code) {
                heard.add(url + " " + code);
            }
        };
        new MediaLoader(listener).execute(url).get();
        server.stop(0);
        // Against the stopped server, one load reports onError with code -1 and then the shared
        // empty result, in that order.
        new MediaLoader(listener).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadResult result = (DownloadResult) heard.get(0);
        // The comma-separated fields fill the result in page order, and the text after the sixth
        // comma, "Moo, live", stays whole as the title.
        assertEquals("3 1 10 50 2 128 Moo, live", result.currentListeners + " " + result.serverStatus + " "
                + result.peakListeners + " " + result.maxListeners + " " + result.uniqueListeners + " "
                + result.bitrate + " " + result.getSongTitle());
        assertEquals(url + " -1", heard.get(1));
        assertSame(DownloadResult.empty(), heard.get(2));
    }
}
