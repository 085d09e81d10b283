/*
 * Takes the fetched tags for one item, closes dialog 3, clears the activity's pending task and
 * item, copies the tags plus the item's own title and description into the activity's fields, then
 * opens dialog 2 scrolled to the top.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class TrackInfoListener implements TrackInfoCallback {
	final AudioplayerActivity activity;
	final AudioItem item;

	TrackInfoListener(
			final AudioplayerActivity activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the previous track's values never carry
		// over.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
