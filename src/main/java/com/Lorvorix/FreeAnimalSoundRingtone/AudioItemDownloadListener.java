/*
 * Passes one AudioItem's download outcome back to the owning player: each result goes to
 * onTrackInfoLoaded with that item, and error html is stored in owner.lastHtml only for certain
 * codes.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class AudioItemDownloadListener implements MediaLoader.DownloadListener {
    final Audioplayer_1616208256_a0d66a37b1 owner;
    final AudioItem item;

    AudioItemDownloadListener(Audioplayer_1616208256_a0d66a37b1 owner,
	    AudioItem item) {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
	// Only codes -3 and -1 keep their html.
	if (code == -3 || code == -1) {
	    owner.lastHtml = html;
	}
    }

    @Override
    public final void onResult(DownloadResult result) {
	owner.onTrackInfoLoaded(item, result);
    }
}
