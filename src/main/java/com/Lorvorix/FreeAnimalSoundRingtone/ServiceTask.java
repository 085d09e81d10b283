package com.Lorvorix.FreeAnimalSoundRingtone;

import android.os.AsyncTask;

/**
 * A background task that works through a bound service; a screen drops it when the service
 * disconnects.
 */
abstract class ServiceTask extends AsyncTask<Object, Integer, Boolean> {
}
