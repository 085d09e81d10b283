/*
 * Runs on the IntentService worker thread, one request at a time. It looks for the named file
 * among the app's private files, reads it into a cache map and registers that map with
 * AudioCacheService. It then broadcasts the outcome with the request's extras copied over.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Loads the app file FILENAME into a cache map registered under that name, answering LOADED,
 * FILE_NOT_FOUND or ERROR to {@link AudioCacheService}; MERGE_AND_DELETE goes back with the answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.FILENAME");
        File file = getFileStreamPath(filename);
        // A missing file is reported separately from one that exists but cannot be read.
        if (!file.exists()) {
            AudioCacheSaver.answer(this, "AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        }
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
            AudioCacheSaver.answer(this, "AudioCacheLoader.broadcast.LOADED", intent);
        } catch (IOException e) {
            AudioCacheSaver.answer(this, "AudioCacheLoader.broadcast.ERROR", intent);
        }
    }
}
