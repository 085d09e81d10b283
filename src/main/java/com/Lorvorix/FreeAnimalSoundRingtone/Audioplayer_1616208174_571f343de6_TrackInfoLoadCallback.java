/*
 * Receives the TrackInfo for one AudioItem and writes it into the track-info fields of
 * Audioplayer_1616208174_571f343de6, then shows dialog 2 in place of dialog 3. Title and
 * description always come from the item, and artist, album and year come from the TrackInfo when
 * one arrives.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Fills the activity's track info fields for one item and switches from dialog 3 to dialog 2.
 */
final class Audioplayer_1616208174_571f343de6_TrackInfoLoadCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audioplayer_1616208174_571f343de6 activity;
	
	Audioplayer_1616208174_571f343de6_TrackInfoLoadCallback(Audioplayer_1616208174_571f343de6 activity, AudioItem audioitem)
	{
		super();
		this.activity = activity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		activity.removeDialog(3);
		// The task and the pending item are cleared before the fields are filled, in the same
		// order as in the no-details runnable.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			// Blanks instead of nulls, so the views never show values left from an earlier track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// trackInfoShoutcast is emptied on both paths.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
