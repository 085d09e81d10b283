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
		activity.onTrackDownloaded(item, result);
	}

	@Override
	public final void onError(final String uri, final int result) {
		// Only these two result codes record the uri; any other result leaves downloadedUri
		// unchanged.
		if (result == -3
				|| result == -1)
			activity.downloadedUri = uri;
	}
}
