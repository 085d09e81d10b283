/*
 * Download listener bound to one AudioItem on Audioplayer_1616208143_43e71ed87d. A DownloadResult
 * goes to the activity's showTrackInfo together with the item, and errors go through onError,
 * which may keep the message in lastHtml.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208143_43e71ed87d_TrackInfoDownloadListener implements MediaLoader.DownloadListener {
    final Audioplayer_1616208143_43e71ed87d activity;
    final AudioItem item;
    
    Audioplayer_1616208143_43e71ed87d_TrackInfoDownloadListener(final Audioplayer_1616208143_43e71ed87d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        // The item stored at construction is passed along, so the result is shown for the item
        // that started the download.
        this.activity.showTrackInfo(this.item, downloadResult);
    }
    
    /**
     * Only codes -3 and -1 keep their message in lastHtml. Any other code is ignored.
     */
    @Override
    public final void onError(final String html, final int code) {
        if (code == -3 || code == -1) {
            this.activity.lastHtml = html;
        }
    }
}
