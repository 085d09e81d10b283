/*
 * Reads a remote file's tags on the AsyncTask background thread and delivers a TrackInfo, or null
 * when setDataSource threw, to the callback on the main thread. As an AsyncTask, a cancelled run
 * gets onCancelled instead of onPostExecute, so the callback is skipped.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, given by its url, and hands them to the callback.
 */
final class UrlMetadataTask extends TrackInfoFetchTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    UrlMetadataTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; the header map selects the url-with-headers overload used for
            // remote sources.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Sits in finally so the native retriever is freed on success and on failure
                // alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
