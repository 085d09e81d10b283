/*
 * Opens the track-info dialog for one item on Audioplayer_1616208127_8dbb376053 when no details
 * were fetched. It removes dialog 3, clears the request state, fills in only the title and
 * description, and shows dialog 2.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208127_8dbb376053_ShowTrackInfoRunnable implements Runnable {

	Audioplayer_1616208127_8dbb376053_ShowTrackInfoRunnable(Audioplayer_1616208127_8dbb376053 audioplayer, AudioItem audioitem) {
		super();
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the fallback without track info. The dialog shows only the item's title and
		// description.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll is reset to 0 so the dialog does not keep an earlier item's position.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audioplayer_1616208127_8dbb376053 outer;
	final AudioItem item;
}
