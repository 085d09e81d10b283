/*
 * Handles a failed track-info request on Audioplayer_1616208143_43e71ed87d, using the activity as
 * the Context for a long toast with the unable_to_get_track_info text.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

final class Audioplayer_1616208143_43e71ed87d_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1616208143_43e71ed87d activity;
    
    Audioplayer_1616208143_43e71ed87d_TrackInfoErrorRunnable(final Audioplayer_1616208143_43e71ed87d activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Removes dialog 3 and shows a toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
