/*
 * Chooses how soundboards play their sounds; streaming is the only choice.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * How a soundboard plays its sounds: STREAM plays each one from its source through AudioService.
 */
public enum PlayerType {
    STREAM
}
