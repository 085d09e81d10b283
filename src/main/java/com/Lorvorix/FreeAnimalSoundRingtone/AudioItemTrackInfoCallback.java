/*
 * Fills the owner's track-info fields when info for one AudioItem arrives, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the TrackInfo, or become empty strings when it is null.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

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
	owner.trackInfoTask = null;
	owner.pendingItem = null;
	owner.trackInfoTitle = item.title;

	if (trackInfo != null) {
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo = true;
	owner.showDialog(2);
    }
}
