package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Fallback when no track details are available: shows dialog 2 with only the item's title and file
 * name filled in.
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
		Audioplayer_1616208174_571f343de6.clearTrackInfo(this$0);
		Audioplayer_1616208174_571f343de6.hideTrackDialogs(this$0);
		this$0.infoTitle = item.title;
		// Blanked so nothing from an earlier track is shown.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoFileName = item.fileName;
		Audioplayer_1616208174_571f343de6.updateTrackViews(this$0);
		this$0.infoAvailable = true;
		this$0.showDialog(2);
	}
}
