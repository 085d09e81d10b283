package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Same display as the metadata callback, with artist, album and year always empty.
 */
final class Audioplayer_1616208184_e1658dd910$17 implements Runnable {


    @Override
    public void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }


    Audioplayer_1616208184_e1658dd910$17(Audioplayer_1616208184_e1658dd910 activity, AudioItem audioItem) {
        this$0 = activity;
        val$audioItem = audioItem;
    }

    final Audioplayer_1616208184_e1658dd910 this$0;
    final AudioItem val$audioItem;
}
