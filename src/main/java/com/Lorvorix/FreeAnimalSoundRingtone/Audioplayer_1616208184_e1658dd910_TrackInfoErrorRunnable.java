/*
 * Runnable that reports a failed track info fetch on the given activity: it removes dialog 3, then
 * shows a long toast with the unable_to_get_track_info message.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

final class Audioplayer_1616208184_e1658dd910_TrackInfoErrorRunnable implements Runnable {


    @Override
    public void run() {
        activity.removeDialog(3);
        // Leaves the track info fields and showingTrackInfo untouched.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


    Audioplayer_1616208184_e1658dd910_TrackInfoErrorRunnable(Audioplayer_1616208184_e1658dd910 activity) {
        this.activity = activity;
    }

    final Audioplayer_1616208184_e1658dd910 activity;
}
