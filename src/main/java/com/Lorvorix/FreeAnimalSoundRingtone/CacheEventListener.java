/*
 * Callback interface through which the download cache reports an item's state change under its
 * key.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Hears of the events of the download cache.
 */
public interface CacheEventListener {

    /**
     * Hears of an item of the cache changing its state.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
