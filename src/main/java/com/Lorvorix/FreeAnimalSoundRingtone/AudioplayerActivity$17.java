package com.Lorvorix.FreeAnimalSoundRingtone;

	final class AudioplayerActivity$17
		implements Runnable
	{
		final AudioplayerActivity this$0;
		final AudioItem item;

		/**
		 * This sets the same fields as onTrackInfo with no track info, but access$4000 runs before
		 * the fields and trackLoaded are set.
		 */
		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			AudioplayerActivity.access$3800(this$0);
			AudioplayerActivity.access$4000(this$0);
			this$0.audioTitle = item.title;
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
			this$0.url = "";
			this$0.duration = item.duration;
			AudioplayerActivity.access$3600(this$0);
			this$0.trackLoaded = true;
			this$0.showDialog(2);
		}

		AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
		{
			this$0 = activity;
			item = audioitem;
		}
	}
