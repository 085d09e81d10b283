package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

final class Audioplayer_1616208184_e1658dd910$18 implements Runnable {


    @Override
    public void run() {
        this$0.removeDialog(3);
        // Leaves the track info fields and showingTrackInfo untouched.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }


    Audioplayer_1616208184_e1658dd910$18(Audioplayer_1616208184_e1658dd910 activity) {
        this$0 = activity;
    }

    final Audioplayer_1616208184_e1658dd910 this$0;
}
