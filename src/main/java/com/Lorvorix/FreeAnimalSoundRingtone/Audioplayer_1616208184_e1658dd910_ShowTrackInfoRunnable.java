/*
 * Shows the track-info dialog for one AudioItem on Audioplayer_1616208184_e1658dd910 when no
 * details are available. It removes dialog 3, clears the pending request and its task, and sets
 * only the title and description before dialog 2 appears.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Same display as the metadata callback, with artist, album and year always empty.
 */
final class Audioplayer_1616208184_e1658dd910_ShowTrackInfoRunnable implements Runnable {


    @Override
    public void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The scroll position is reset to 0 for the newly shown item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }


    Audioplayer_1616208184_e1658dd910_ShowTrackInfoRunnable(Audioplayer_1616208184_e1658dd910 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final Audioplayer_1616208184_e1658dd910 activity;
    final AudioItem audioItem;
}
