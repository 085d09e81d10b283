/*
 * Receives fetched metadata for one audio item. It drops the activity's pending fetch task and
 * item, then copies the item's title and description plus any metadata into the activity's track
 * info fields. Finally it resets the scroll position and opens dialog 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Fills the track info fields from the item and, if present, from the fetched metadata.
 */
final class Audioplayer_1616208184_e1658dd910_TrackInfoLoadCallback implements TrackInfoCallback {


    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end, so the two are never open
        // together.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        // With no metadata, the three fields are empty rather than left from a previous track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The new info opens at the top rather than at the previous track's scroll position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }


    Audioplayer_1616208184_e1658dd910_TrackInfoLoadCallback(Audioplayer_1616208184_e1658dd910 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final Audioplayer_1616208184_e1658dd910 activity;
    final AudioItem audioItem;
}
