package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208127_8dbb376053$17 implements Runnable {

	Audioplayer_1616208127_8dbb376053$17(Audioplayer_1616208127_8dbb376053 audioplayer, AudioItem audioitem) {
		super();
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the fallback without track info. The dialog shows only the item's title and URL,
		// and the player is reset first.
		outer.removeDialog(3);
		outer.resetInfo();
		outer.resetPlayer();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.prepareInfoDialogMessage();
		outer.infoReady = true;
		outer.showDialog(2);
	}

	final Audioplayer_1616208127_8dbb376053 outer;
	final AudioItem item;
}
