package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Hands each download result to the activity together with the item captured at creation.
 */
final class Audioplayer_1616208184_e1658dd910$15 implements com.Lorvorix.FreeAnimalSoundRingtone.MediaLoader.DownloadListener {


    Audioplayer_1616208184_e1658dd910$15(Audioplayer_1616208184_e1658dd910 activity, AudioItem audioItem) {
        this$0 = activity;
        val$audioItem = audioItem;
    }

    @Override
    public void onResult(DownloadResult result) {
        this$0.showTrackInfo(val$audioItem, result);
    }

    @Override
    public void onError(String html, int code) {
        // Only these two codes store the html; other errors are ignored.
        if (code == -3 || code == -1)
            this$0.lastHtml = html;
    }

    final Audioplayer_1616208184_e1658dd910 this$0;
    final AudioItem val$audioItem;
}
