package com.Lorvorix.FreeAnimalSoundRingtone;

	final class AudioplayerActivity$17
		implements Runnable
	{
		final AudioplayerActivity this$0;
		final AudioItem item;

		/**
		 * This sets the same fields as onTrackInfo with no track info.
		 */
		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.pendingTrackInfoItem = null;
			this$0.trackInfoTitle = item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}

		AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
		{
			this$0 = activity;
			item = audioitem;
		}
	}
