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
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		if (info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else
		{
			// Blanks instead of nulls, so the views never show values left from an earlier track.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
