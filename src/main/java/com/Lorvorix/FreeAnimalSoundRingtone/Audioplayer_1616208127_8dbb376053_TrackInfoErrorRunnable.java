/*
 * Runs after a track-info request on Audioplayer_1616208127_8dbb376053 has failed.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

final class Audioplayer_1616208127_8dbb376053_TrackInfoErrorRunnable implements Runnable {

	Audioplayer_1616208127_8dbb376053_TrackInfoErrorRunnable(Audioplayer_1616208127_8dbb376053 audioplayer) {
		super();
		outer = audioplayer;
	}

	@Override
	public final void run() {
		// Closes the dialog with id 3 before reporting that track info is unavailable.
		outer.removeDialog(3);
		// The player itself is the Context for the long toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1616208127_8dbb376053 outer;
}
