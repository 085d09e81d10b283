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
		activity.resetTrackInfo();
		activity.infoTitle = item.title;
		if (ti != null) {
			activity.infoArtist = ti.artist;
			activity.infoAlbum = ti.album;
			activity.infoYear = ti.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.refreshTrackInfo();
		activity.infoRequested = true;
		activity.prepareInfoDialog();
		activity.showDialog(2);
	}
}
