/*
 * Passes a finished track-info download to the activity's showTrackInfo with the captured item. On
 * error it stores the HTML only for codes -3 and -1 and ignores other codes.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class TrackInfoDownloadListener implements MediaLoader.DownloadListener
{
	final Audioplayer_1616208228_2a623dcf70 outer;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audioplayer_1616208228_2a623dcf70 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String infoHtml, int code)
	{
		if((code == -3) || (code == -1))
			outer.lastInfoHtml = infoHtml;					
	}
}
