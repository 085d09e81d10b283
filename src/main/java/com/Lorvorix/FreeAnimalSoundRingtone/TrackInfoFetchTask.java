package com.Lorvorix.FreeAnimalSoundRingtone;

import android.os.AsyncTask;

/**
 * A background fetch for the track info dialog. The activity keeps the running one so that
 * cancelling the progress dialog cancels it; a cancelled task tells its listener nothing.
 */
abstract class TrackInfoFetchTask<P, R> extends AsyncTask<P, Void, R> {
}
