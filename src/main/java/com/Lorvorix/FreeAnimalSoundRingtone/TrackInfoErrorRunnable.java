package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows that track info could not be fetched; the track fields stay unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Activity outer;
	
	TrackInfoErrorRunnable(Activity outer)
	{
		this.outer = outer;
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
