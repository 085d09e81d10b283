package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1616208228_2a623dcf70 outer;
	
	TrackInfoErrorRunnable(Audioplayer_1616208228_2a623dcf70 audioplayer_1616208228_2a623dcf)
	{
		outer = audioplayer_1616208228_2a623dcf;
	}
	
	/**
	 * Removes dialog 3 and shows a long toast instead of the info dialog.
	 */
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
