/*
 * Runs when a track-info request on Audioplayer_1616208174_571f343de6 fails, first removing dialog
 * 3 and then posting the toast.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user through a long toast that track info could not
 * be fetched.
 */
final class Audioplayer_1616208174_571f343de6_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1616208174_571f343de6 activity;
	
	Audioplayer_1616208174_571f343de6_TrackInfoErrorRunnable(Audioplayer_1616208174_571f343de6 activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The activity serves as the Context for the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
