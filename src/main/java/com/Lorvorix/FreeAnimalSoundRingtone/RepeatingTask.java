package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * A task that a screen runs again and again, e.g. to blink a label.
 */
public class RepeatingTask {

    private final Runnable task;

    public RepeatingTask(final Runnable task) {
        this.task = task;
    }
}
