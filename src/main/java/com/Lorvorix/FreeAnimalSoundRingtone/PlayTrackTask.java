package com.Lorvorix.FreeAnimalSoundRingtone;

final class PlayTrackTask implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;

	PlayTrackTask(
			final AudioplayerActivity activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as TrackInfoListener but with no looked-up info, and calls
		// prepareInfoDialog before setting them rather than after.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareInfoDialog();
		activity.infoTitle = item.title; 
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.refreshTrackInfo();
		activity.infoRequested = true;
		activity.showDialog(2);
	}
}
