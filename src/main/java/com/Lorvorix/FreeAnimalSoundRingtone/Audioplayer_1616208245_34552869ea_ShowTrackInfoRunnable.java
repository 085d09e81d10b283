/*
 * Runnable that shows dialog 2 for one item when no metadata is available. It removes dialog 3 and
 * clears the owner's trackInfoTaskRef and trackInfoItem. It then copies the title and description,
 * blanks artist, album, year and shoutcast, and resets the scroll position.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208245_34552869ea_ShowTrackInfoRunnable implements Runnable
{
	final AudioItem	item;
	final Audioplayer_1616208245_34552869ea owner;
	
	Audioplayer_1616208245_34552869ea_ShowTrackInfoRunnable(Audioplayer_1616208245_34552869ea player, AudioItem audioItem)
	{
		owner = player; item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		owner.removeDialog(3);
		
		// Fallback without fetched info: only the item's title and description are shown.
		owner.trackInfoTaskRef = null;
		owner.trackInfoItem = null;
			
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset so the dialog opens at the top of the new text.
		owner.trackInfoScrollY = 0;
			
		owner.showingTrackInfo = true;
			
		owner.showDialog(2);
	}
}
