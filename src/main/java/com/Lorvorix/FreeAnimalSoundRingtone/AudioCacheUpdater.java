/*
 * Updates a cache that may not be in memory. It uses the registered map if there is one, otherwise
 * the saved file, otherwise a fresh map of the default size, and then writes the result back to
 * that file. It runs as a foreground service, one request at a time.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one: in the cache named
 * AUDIO_CACHE_FILENAME the item of KEY gets PATH, is pinned and DOWNLOADED, and that cache is saved.
 * Answers SAVED or ERROR to {@link AudioCacheService}.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.KEY");
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // setFilePath creates the item when it is missing, and pinning it right after keeps
            // later evictions from removing it.
            map.setFilePath(key, intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.PATH"));
            map.setPinned(key, true);
            // A map read from file has no status listener, so only a registered map reports this
            // change.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            AudioCacheSaver.answer(this, "AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException e) {
            AudioCacheSaver.answer(this, "AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
