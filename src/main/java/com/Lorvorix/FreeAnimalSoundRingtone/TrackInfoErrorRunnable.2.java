package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the track fields stay unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1616208256_a0d66a37b1 owner;

    TrackInfoErrorRunnable(Audioplayer_1616208256_a0d66a37b1 owner) {
	this.owner = owner;
    }

    @Override
    public final void run() {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
