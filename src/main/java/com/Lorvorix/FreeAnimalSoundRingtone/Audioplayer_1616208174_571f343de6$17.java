package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Fallback when no track details are available: shows dialog 2 with only the item's title and
 * description filled in.
 */
final class Audioplayer_1616208174_571f343de6$17 implements Runnable
{
	final AudioItem item;
	// synthetic field
	final Audioplayer_1616208174_571f343de6 this$0;
	
	Audioplayer_1616208174_571f343de6$17(Audioplayer_1616208174_571f343de6 activity, AudioItem audioitem)
	{
		super();
		this.this$0 = activity;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		// Blanked so nothing from an earlier track is shown.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
