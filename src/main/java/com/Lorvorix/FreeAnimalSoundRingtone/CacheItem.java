/*
 * Serializable record of one cached download, with public mutable fields and a default state of
 * NONE.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import java.io.Serializable;

/**
 * One entry of the download cache: the file it was downloaded to, its state, its progress and
 * whether it is pinned, which keeps it from eviction.
 */
public class CacheItem implements Serializable {

    /** The states an item of the cache and of the screens' lists goes through. */
    public enum CacheState {
        /**
         * The list mixes download states with playback states.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String filePath;
    public int progress;

    /**
     * A fresh item, standing for one that the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so a caller may change it without affecting any other
        // caller.
        return new CacheItem();
    }
}
