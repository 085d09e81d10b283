/*
 * Holds four tags read once, at construction, from a MediaMetadataRetriever. UrlMetadataTask
 * builds it on a background thread and hands it to a TrackInfoCallback.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a tag the file does not hold is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags of the source the retriever was set to.
     */
    TrackInfo(final MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the source lacks. The retriever must already have
        // its data source set and must not yet be released.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
