/*
 * Bridges a media download to one activity: a successful result goes, together with the audio item
 * stored at construction, to the activity's showTrackInfo. An error may store its html in the
 * activity's lastHtml, depending on its code.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Hands each download result to the activity together with the item captured at creation.
 */
final class Audioplayer_1616208184_e1658dd910_TrackInfoDownloadListener implements com.Lorvorix.FreeAnimalSoundRingtone.MediaLoader.DownloadListener {


    Audioplayer_1616208184_e1658dd910_TrackInfoDownloadListener(Audioplayer_1616208184_e1658dd910 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onResult(DownloadResult result) {
        // The item comes from the constructor, not from the result.
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public void onError(String html, int code) {
        // Only these two codes store the html; other errors are ignored.
        if (code == -3 || code == -1)
            activity.lastHtml = html;
    }

    final Audioplayer_1616208184_e1658dd910 activity;
    final AudioItem audioItem;
}
