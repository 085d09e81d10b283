/*
 * Static switches for the download cache: the two flags are constant true, and only storage
 * availability is read at run time.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.os.Environment;

/**
 * The settings of the download cache. No screen changes them, so they are fixed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * True while the external storage, which holds the cache directory, is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        // Compares against MEDIA_MOUNTED only, so storage mounted read-only counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files stay pinned in the cache for as long as they exist.
     */
    public static boolean keepCachedFiles() {
        return true;
    }

    /**
     * Items left QUEUED are sent for download again.
     */
    public static boolean downloadQueuedItems() {
        return true;
    }
}
