/*
 * Download listener tied to one AudioItem. A successful DownloadResult goes to the player's
 * showTrackInfo together with that item, while a failure only updates the player's lastHtml, and
 * only for some codes.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208127_8dbb376053_TrackInfoDownloadListener implements MediaLoader.DownloadListener {

	Audioplayer_1616208127_8dbb376053_TrackInfoDownloadListener(Audioplayer_1616208127_8dbb376053 audioplayer, AudioItem audioitem) {
		super();
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 record the html on the outer player. All others are ignored.
		if (code == -3 || code == -1)
			outer.lastHtml = html;
	}

	final Audioplayer_1616208127_8dbb376053 outer;
	final AudioItem item;
}
