/*
 * Names the phases and outcomes of a playlist manager's load, expand and save steps: running,
 * done, failed or cancelled.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Status of the latest operation of a playlist manager, persisted by name in its preferences and
 * sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
