/*
 * Forwards a finished track-info download for one AudioItem to
 * Audioplayer_1616208174_571f343de6.showTrackInfo, and on failure keeps the message in lastHtml
 * for only two error codes.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Download listener bound to one audio item. It hands results to the activity.
 */
final class Audioplayer_1616208174_571f343de6_TrackInfoDownloadListener implements MediaLoader.DownloadListener
{
	final AudioItem item;
	final Audioplayer_1616208174_571f343de6 activity;
	
	Audioplayer_1616208174_571f343de6_TrackInfoDownloadListener(Audioplayer_1616208174_571f343de6 activity, AudioItem audioitem)
	{
		super();
		this.activity = activity;
		item = audioitem;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		// The result is passed unchanged together with the captured item, and showTrackInfo
		// decides what to display.
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode)
	{
		// Only error codes -3 and -1 store the message for the activity. All other codes are
		// dropped.
		if (errorCode == -3 || errorCode == -1)
			activity.lastHtml = message;
	}
}
