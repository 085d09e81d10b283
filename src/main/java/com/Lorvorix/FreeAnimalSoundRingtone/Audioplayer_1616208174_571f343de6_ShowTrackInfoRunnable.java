/*
 * Ends a track-info request without details on Audioplayer_1616208174_571f343de6: it removes
 * dialog 3, clears trackInfoTask and pendingTrackInfoItem, and fills the fields from the item
 * alone.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Fallback when no track details are available: shows dialog 2 with only the item's title and
 * description filled in.
 */
final class Audioplayer_1616208174_571f343de6_ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audioplayer_1616208174_571f343de6 activity;
	
	Audioplayer_1616208174_571f343de6_ShowTrackInfoRunnable(Audioplayer_1616208174_571f343de6 activity, AudioItem audioitem)
	{
		super();
		this.activity = activity;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// Blanked so nothing from an earlier track is shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// showingTrackInfo is set before showDialog(2), so the flag is already true when the
		// dialog is requested.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
