package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Fills the activity's track info fields for one item and switches from dialog 3 to dialog 2.
 */
final class Audioplayer_1616208174_571f343de6$16 implements TrackInfoCallback
{
	final AudioItem item;
	// synthetic field
	final Audioplayer_1616208174_571f343de6 this$0;
	
	Audioplayer_1616208174_571f343de6$16(Audioplayer_1616208174_571f343de6 activity, AudioItem audioitem)
	{
		super();
		this.this$0 = activity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this$0.removeDialog(3);
		Audioplayer_1616208174_571f343de6.clearTrackInfo(this$0);
		this$0.infoTitle = item.title;
		if (info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		}
		else
		{
			// Blanks instead of nulls, so the views never show values left from an earlier track.
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoFileName = item.fileName;
		Audioplayer_1616208174_571f343de6.updateTrackViews(this$0);
		// Set only after the views have been updated with the new values.
		this$0.infoAvailable = true;
		Audioplayer_1616208174_571f343de6.hideTrackDialogs(this$0);
		this$0.showDialog(2);
	}
}
