/*
 * Callback for fetched track metadata of one item on this screen. It clears the owner's fetch task
 * and pending item, fills the track info fields from the item and the metadata, and opens dialog
 * 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208197_2649a35f8a_TrackInfoLoadCallback
	implements com.Lorvorix.FreeAnimalSoundRingtone.TrackInfoCallback
{

	final Audioplayer_1616208197_2649a35f8a owner;
	final AudioItem item;

	Audioplayer_1616208197_2649a35f8a_TrackInfoLoadCallback( Audioplayer_1616208197_2649a35f8a activity,
			AudioItem audioitem )
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackinfo )
	{
		owner.removeDialog( 3 );
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Null track info clears artist, album and year to empty strings rather than keeping
		// earlier values. Title and description always come from the item.
		if( trackinfo != null )
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blanked here, whatever the metadata holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position goes back to 0, so the new text starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Dialog 3 was removed first, and the fields are filled before dialog 2 is shown.
		owner.showDialog( 2 );
	}

}
