/*
 * Fills the activity's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast set blank, resets the scroll position, then removes dialog 3 and shows dialog 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audioplayer_1616208228_2a623dcf70 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audioplayer_1616208228_2a623dcf70 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
