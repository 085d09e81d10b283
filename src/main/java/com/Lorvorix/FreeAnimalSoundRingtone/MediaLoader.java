/*
 * Fetches the status page of the stream's server in the background, strips its markup and hands
 * the text to DownloadResult. The url and error fields carry the failure stage from doInBackground
 * to onPostExecute on the main thread.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a stream's statistics from its SHOUTcast server's status page, /7.html on the stream's
 * host. Any failure gives {@link DownloadResult#empty()}.
 */
final class MediaLoader extends TrackInfoFetchTask<String, DownloadResult> {
    /**
     * Told of a failure first, with the stream's url and -1 when the page could not be read or -3
     * when it held no statistics, then of the result.
     */
    interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    MediaLoader(final DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(final String... urls) {
        url = urls[0];
        error = -1;
        try (Scanner page = new Scanner(new URL(new URL(url), "/7.html").openStream(), "UTF-8")) {
            // The \A delimiter makes the whole page a single token.
            String text = page.useDelimiter("\\A").next();
            // From here on, a failure comes from building the result, not from fetching the page.
            error = -3;
            return new DownloadResult(text.replaceAll("<[^>]*>", "").trim());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final DownloadResult result) {
        if (result == null) {
            listener.onError(url, error);
        }
        listener.onResult(result != null ? result : DownloadResult.empty());
    }
}
