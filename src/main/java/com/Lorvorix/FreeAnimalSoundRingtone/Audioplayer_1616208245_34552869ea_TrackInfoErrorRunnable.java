/*
 * Runnable reporting a failed track info fetch: it removes the owner's dialog 3 and shows a long
 * unable_to_get_track_info toast, changing no track info field.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

final class Audioplayer_1616208245_34552869ea_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1616208245_34552869ea owner;
	
	Audioplayer_1616208245_34552869ea_TrackInfoErrorRunnable(Audioplayer_1616208245_34552869ea player)
	{
		owner = player;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog.
		owner.removeDialog(3);
		// The progress dialog is removed, not only dismissed, so it is rebuilt on next show.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
