/*
 * Deletes the given paths on a background thread, then reports on the main thread through the
 * callback whether every delete succeeded. An empty path list reports true.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback whether every one of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Hears the result of a FileDeleteTask on the main thread.
     */
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every later path after one delete fails.
            // File.delete returns false for a missing file, so a missing file counts as a failure.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
