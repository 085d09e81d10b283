package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * The AudioService that the soundboard screens bind (action soundboard.action.START) and drive.
 */
public class SoundboardService extends AudioService {
}
