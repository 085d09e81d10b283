package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Like the track-info callback but with no lookup. updateControls runs here before trackInfoReady
 * is set.
 */
final class AudioItemRunnable implements Runnable {
    final Audioplayer_1616208256_a0d66a37b1 owner;
    final AudioItem item;

    AudioItemRunnable(Audioplayer_1616208256_a0d66a37b1
	    owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void run() {
	owner.removeDialog(3);
	owner.hideProgress();
	owner.updateControls();
	owner.trackTitle = item.title;
	owner.trackArtist = "";
	owner.trackAlbum = "";
	owner.trackYear = "";
	owner.trackComment = "";
	owner.trackDescription = item.description;
	owner.updateTrackInfo();
	owner.trackInfoReady = true;
	owner.showDialog(2);
    }
}
