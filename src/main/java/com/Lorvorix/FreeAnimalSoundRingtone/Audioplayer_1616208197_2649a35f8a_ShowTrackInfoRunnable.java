/*
 * Runnable that opens the track info dialog for one item without fetched metadata. It removes
 * dialog 3, drops the owner's fetch task and pending item, and fills the title and description
 * from the item. It then blanks the other fields, resets the scroll position and shows dialog 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208197_2649a35f8a_ShowTrackInfoRunnable
	implements Runnable
{

	final Audioplayer_1616208197_2649a35f8a owner;
	final AudioItem item;

	Audioplayer_1616208197_2649a35f8a_ShowTrackInfoRunnable( Audioplayer_1616208197_2649a35f8a activity,
			AudioItem audioitem )
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		// Without track info only the title and description come from the item, and every other
		// field is empty.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}

}
