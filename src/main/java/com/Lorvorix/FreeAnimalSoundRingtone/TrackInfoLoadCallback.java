/*
 * Applies a track-info result to the activity. It clears the pending task and item, sets title and
 * description from the item, and takes artist, album and year from the result, or sets them blank
 * when the result is null. Then it resets the scroll position, removes dialog 3 and shows dialog
 * 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audioplayer_1616208228_2a623dcf70 outer;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audioplayer_1616208228_2a623dcf70 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		// Dropping both references tells the activity that no lookup is pending any more.
		outer.trackInfoTaskRef = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
                                             
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";        
			outer.trackInfoYear = "";                                                
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
		                                                
}
