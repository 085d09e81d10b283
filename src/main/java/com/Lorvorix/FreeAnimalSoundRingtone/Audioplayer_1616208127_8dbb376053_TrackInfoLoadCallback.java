/*
 * TrackInfoCallback for one AudioItem that writes the result into the trackInfo fields of
 * Audioplayer_1616208127_8dbb376053 and then swaps dialog 3 for dialog 2. The item supplies the
 * title and description, and the TrackInfo supplies artist, album and year.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208127_8dbb376053_TrackInfoLoadCallback implements TrackInfoCallback {

	Audioplayer_1616208127_8dbb376053_TrackInfoLoadCallback(Audioplayer_1616208127_8dbb376053 audioplayer, AudioItem audioitem) {
		super();
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is emptied on every call, with or without a TrackInfo.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audioplayer_1616208127_8dbb376053 outer;
	final AudioItem item;
}
