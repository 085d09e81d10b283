/*
 * Fills the owner's track-info fields from one AudioItem: title and description come from the
 * item, while artist, album, year and shoutcast are blanked. It then resets the scroll position to
 * 0, sets showingTrackInfo and removes dialog 3 before showing dialog 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Like the track-info callback but with no lookup: shows the info dialog from the item alone.
 */
final class ShowAudioItemInfoRunnable implements Runnable {
    final Audioplayer_1616208256_a0d66a37b1 owner;
    final AudioItem item;

    ShowAudioItemInfoRunnable(Audioplayer_1616208256_a0d66a37b1
	    owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void run() {
	owner.removeDialog(3);
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo = true;
	owner.showDialog(2);
    }
}
