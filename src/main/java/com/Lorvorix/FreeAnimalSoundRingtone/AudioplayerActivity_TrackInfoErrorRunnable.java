/*
 * Ends a failed track-info request on an AudioplayerActivity: it removes dialog 3 from that
 * activity and shows a long toast with the unable_to_get_track_info message.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

	final class AudioplayerActivity_TrackInfoErrorRunnable
		implements Runnable
	{
		final AudioplayerActivity activity;

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			// Dialog 3 is removed first.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		AudioplayerActivity_TrackInfoErrorRunnable(AudioplayerActivity activity)
		{
			this.activity = activity;
		}
	}
