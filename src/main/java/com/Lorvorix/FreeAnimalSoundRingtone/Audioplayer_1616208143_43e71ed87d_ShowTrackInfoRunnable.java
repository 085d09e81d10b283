/*
 * Shows the track-info dialog for one AudioItem on Audioplayer_1616208143_43e71ed87d when no
 * details were fetched. It takes down dialog 3, drops the pending request and its task, and fills
 * in only title and description before dialog 2 is shown.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208143_43e71ed87d_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1616208143_43e71ed87d activity;
    final AudioItem item;
    
    Audioplayer_1616208143_43e71ed87d_ShowTrackInfoRunnable(final Audioplayer_1616208143_43e71ed87d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Fills the info fields as onTrackInfo does when no info arrives. Artist, album, year and
     * comment are cleared before dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset so dialog 2 starts from the top for this item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
