/*
 * Forwards a download's outcome for one item to the activity. A result goes to showTrackInfo, and
 * some error codes store the returned html in lastHtml.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

	final class AudioplayerActivity_TrackInfoDownloadListener
		implements MediaLoader.DownloadListener
	{
		final AudioplayerActivity activity;
		final AudioItem item;

		@Override
		public final void onResult(DownloadResult downloadresult)
		{
			// The item given at construction is passed along with the result.
			activity.showTrackInfo(item, downloadresult);
		}

		/**
		 * Only codes -3 and -1 record the message; other error codes are ignored.
		 */
		@Override
		public final void onError(String html, int code)
		{
			if (code == -3 || code == -1)
				activity.lastHtml = html;
		}

		AudioplayerActivity_TrackInfoDownloadListener(AudioplayerActivity activity, AudioItem audioitem)
		{
			this.activity = activity;
			item = audioitem;
		}
	}
