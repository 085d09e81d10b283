package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Fills the owner's track fields from the item and optional track info. A null trackInfo leaves
 * artist, album and year empty.
 */
final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1616208256_a0d66a37b1 owner;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audioplayer_1616208256_a0d66a37b1 owner,
	    AudioItem item) {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	owner.removeDialog(3);
	owner.hideProgress();
	owner.trackTitle = item.title;

	if (trackInfo != null) {
	    owner.trackArtist = trackInfo.artist;
	    owner.trackAlbum = trackInfo.album;
	    owner.trackYear = trackInfo.year;
	} else {
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackYear = "";
	}
	owner.trackComment = "";
	owner.trackDescription = item.description;
	owner.updateTrackInfo();
	// Set after updateTrackInfo and before updateControls, so the controls see the info as ready.
	owner.trackInfoReady = true;
	owner.updateControls();
	owner.showDialog(2);
    }
}
