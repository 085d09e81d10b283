package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

	final class AudioplayerActivity$18
		implements Runnable
	{
		final AudioplayerActivity this$0;

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}

		AudioplayerActivity$18(AudioplayerActivity activity)
		{
			this$0 = activity;
		}
	}
