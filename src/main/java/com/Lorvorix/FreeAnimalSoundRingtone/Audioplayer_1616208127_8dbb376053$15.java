package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208127_8dbb376053$15 implements MediaLoader.DownloadListener {

	Audioplayer_1616208127_8dbb376053$15(Audioplayer_1616208127_8dbb376053 audioplayer, AudioItem audioitem) {
		super();
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		outer.tryToPlay(item, result);
	}

	@Override
	public final void onError(String baseFilepath, int downloadStatus) {
		// Only statuses -3 and -1 record the path on the outer player. All others are ignored.
		if (downloadStatus == -3 || downloadStatus == -1)
			outer.baseFilepath = baseFilepath;
	}

	final Audioplayer_1616208127_8dbb376053 outer;
	final AudioItem item;
}
