/*
 * Reads the metadata of one sound inside the app's assets in doInBackground. onPostExecute then
 * hands the TrackInfo, or null when it cannot be read, to the callback.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset sound, opened by the activity, and hands them to the callback.
 */
final class AssetOpenTask extends TrackInfoFetchTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetOpenTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length limit reading to the
            // asset's part of the packaged file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects gives null, which the callback receives as is.
            return null;
        } finally {
            // The retriever and the descriptor are released on success and on failure alike.
            try {
                retriever.release();
                files[0].close();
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
