/*
 * Shows track info for an AudioItem on the AudioplayerActivity without a lookup. It removes dialog
 * 3 and clears both the kept fetch task and the pending item, so neither can act on the info
 * afterwards. It then copies title and description, blanks the rest and shows dialog 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class ShowTrackInfoTask implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;

	ShowTrackInfoTask(
			final AudioplayerActivity activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as TrackInfoListener but with no looked-up info.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title; 
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
