package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208143_43e71ed87d$16 implements TrackInfoCallback {
    final Audioplayer_1616208143_43e71ed87d activity;
    final AudioItem item;
    
    Audioplayer_1616208143_43e71ed87d$16(final Audioplayer_1616208143_43e71ed87d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208143_43e71ed87d.access$3800(this.activity);
        this.activity.infoTitle = this.item.title;
        // With no track info, the fields are cleared to empty strings, so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208143_43e71ed87d.access$3600(this.activity);
        this.activity.trackInfoShown = true;
        com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208143_43e71ed87d.access$4000(this.activity);
        this.activity.showDialog(2);
    }
}
