package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208127_8dbb376053$16 implements TrackInfoCallback {

	Audioplayer_1616208127_8dbb376053$16(Audioplayer_1616208127_8dbb376053 audioplayer, AudioItem audioitem) {
		super();
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.resetInfo();
		outer.infoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and genre.
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		// The message is prepared before infoReady is set and the dialog is shown.
		outer.prepareInfoDialogMessage();
		outer.infoReady = true;
		outer.resetPlayer();
		outer.showDialog(2);
	}

	final Audioplayer_1616208127_8dbb376053 outer;
	final AudioItem item;
}
