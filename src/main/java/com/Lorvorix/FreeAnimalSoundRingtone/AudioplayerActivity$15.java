package com.Lorvorix.FreeAnimalSoundRingtone;

	final class AudioplayerActivity$15
		implements MediaLoader.DownloadListener
	{
		final AudioplayerActivity this$0;
		final AudioItem item;

		@Override
		public final void onResult(DownloadResult downloadresult)
		{
			this$0.showTrackInfo(item, downloadresult);
		}

		/**
		 * Only codes -3 and -1 record the message; other error codes are ignored.
		 */
		@Override
		public final void onError(String s, int i)
		{
			if (i == -3 || i == -1)
				this$0.lastHtml = s;
		}

		AudioplayerActivity$15(AudioplayerActivity activity, AudioItem audioitem)
		{
			this$0 = activity;
			item = audioitem;
		}
	}
