package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208143_43e71ed87d$17 implements Runnable {
    final Audioplayer_1616208143_43e71ed87d activity;
    final AudioItem item;
    
    Audioplayer_1616208143_43e71ed87d$17(final Audioplayer_1616208143_43e71ed87d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Fills the info fields as onTrackInfo does when no info arrives. Artist, album, genre and
     * comment are cleared before dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208143_43e71ed87d.access$3800(this.activity);
        com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208143_43e71ed87d.access$4000(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208143_43e71ed87d.access$3600(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
