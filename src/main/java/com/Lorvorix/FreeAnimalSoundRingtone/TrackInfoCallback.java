/*
 * One-method callback through which a metadata fetch returns its result.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Receives the tags of an asset or a remote file; null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
