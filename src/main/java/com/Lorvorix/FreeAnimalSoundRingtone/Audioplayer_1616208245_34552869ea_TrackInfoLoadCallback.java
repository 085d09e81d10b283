/*
 * Callback taking fetched metadata for one item on this screen: it ends the owner's pending fetch,
 * fills the track info fields from the item and the metadata, and opens dialog 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208245_34552869ea_TrackInfoLoadCallback implements TrackInfoCallback
{
	final AudioItem	item;
	final Audioplayer_1616208245_34552869ea owner;
	
	Audioplayer_1616208245_34552869ea_TrackInfoLoadCallback(Audioplayer_1616208245_34552869ea player, AudioItem audioItem)
	{
	    owner = player; item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		owner.removeDialog(3);
		// Clears the previous track's fields before the new ones are filled in and shown in dialog
		// 2.
		owner.trackInfoTaskRef = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked. Title and description always
		// come from the item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
	    	owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
		}
		// Blanked on every call, whatever the metadata holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset to 0 so the dialog starts at the top of the new text.
		owner.trackInfoScrollY = 0;
		// Set together with the fields, before dialog 2 is requested.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
