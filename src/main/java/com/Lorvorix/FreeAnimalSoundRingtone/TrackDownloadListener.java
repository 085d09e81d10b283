package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Passes the download callbacks for one track on to the activity.
 */
final class TrackDownloadListener implements MediaLoader.DownloadListener {
	final AudioplayerActivity activity;
	final AudioItem item;

	TrackDownloadListener(AudioplayerActivity activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only these two codes record the html; any other code leaves lastHtml
		// unchanged.
		if (code == -3
				|| code == -1)
			activity.lastHtml = html;
	}
}
