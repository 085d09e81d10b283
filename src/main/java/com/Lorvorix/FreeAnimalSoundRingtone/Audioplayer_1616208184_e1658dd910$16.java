package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Fills the track info fields from the item and, if present, from the fetched metadata.
 */
final class Audioplayer_1616208184_e1658dd910$16 implements TrackInfoCallback {


    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        // With no metadata, the three fields are empty rather than left from a previous track.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }


    Audioplayer_1616208184_e1658dd910$16(Audioplayer_1616208184_e1658dd910 activity, AudioItem audioItem) {
        this$0 = activity;
        val$audioItem = audioItem;
    }

    final Audioplayer_1616208184_e1658dd910 this$0;
    final AudioItem val$audioItem;
}
