/*
 * Runnable for a failed track info fetch on this screen: it clears dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the track info fields as they were.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

final class Audioplayer_1616208197_2649a35f8a_TrackInfoErrorRunnable
	implements Runnable
{

	final Audioplayer_1616208197_2649a35f8a owner;

	Audioplayer_1616208197_2649a35f8a_TrackInfoErrorRunnable( Audioplayer_1616208197_2649a35f8a activity )
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		// Dialog 3 is removed before the failure is shown.
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
