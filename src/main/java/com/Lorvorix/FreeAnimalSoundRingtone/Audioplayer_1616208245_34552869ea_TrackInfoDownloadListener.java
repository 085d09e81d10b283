/*
 * Download listener for one item on this screen: results are handed, with that item, to the
 * owner's showTrackInfo, and selected error texts go to the owner's lastInfoHtml.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208245_34552869ea_TrackInfoDownloadListener implements MediaLoader.DownloadListener
{
	final AudioItem	item;
	final Audioplayer_1616208245_34552869ea owner;
	
	Audioplayer_1616208245_34552869ea_TrackInfoDownloadListener(Audioplayer_1616208245_34552869ea player, AudioItem audioItem)
	{
		owner = player; item = audioItem;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String error, int code)
	{
		// Only codes -3 and -1 keep the error text. Other failures leave lastInfoHtml unchanged.
		if (code == -3 || code == -1)
			owner.lastInfoHtml = error;
	}
}
