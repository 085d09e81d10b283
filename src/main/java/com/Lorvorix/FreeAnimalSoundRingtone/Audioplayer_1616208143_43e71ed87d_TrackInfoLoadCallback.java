/*
 * Receives the TrackInfo for one AudioItem of Audioplayer_1616208143_43e71ed87d and turns it into
 * the activity's track-info dialog. onTrackInfo clears the running request, takes title and
 * description from the item and artist, album and year from the TrackInfo, then shows dialog 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208143_43e71ed87d_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1616208143_43e71ed87d activity;
    final AudioItem item;
    
    Audioplayer_1616208143_43e71ed87d_TrackInfoLoadCallback(final Audioplayer_1616208143_43e71ed87d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Both request references are set to null here, as in the no-details runnable, so either
        // path leaves no request recorded on the activity.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, the fields are cleared to empty strings, so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position starts at 0 for each newly shown item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
