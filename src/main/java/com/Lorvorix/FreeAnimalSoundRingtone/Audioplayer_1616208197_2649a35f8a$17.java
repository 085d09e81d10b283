package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208197_2649a35f8a$17
	implements Runnable
{

	final Audioplayer_1616208197_2649a35f8a owner;
	final AudioItem item;

	Audioplayer_1616208197_2649a35f8a$17( Audioplayer_1616208197_2649a35f8a audioplayer_1616208197_2649a35f8a,
			AudioItem audioitem )
	{
		owner = audioplayer_1616208197_2649a35f8a;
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
