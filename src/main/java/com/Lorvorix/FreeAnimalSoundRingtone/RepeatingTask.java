/*
 * Accepts a task and drops it; there is no method to run it.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * A task that a screen would run again and again, e.g. to blink a label. The screens make one
 * but never start it, so it keeps nothing.
 */
public class RepeatingTask {

    public RepeatingTask(final Runnable task) {
    }
}
