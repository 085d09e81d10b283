/*
 * Turns a millisecond position into minutes and seconds by integer division, dropping leftover
 * milliseconds.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis position in milliseconds
     * @return "m:ss", e.g. 65000 gives "1:05"
     */
    public static String format(final int millis) {
        int seconds = millis / 1000;
        // Minutes are never folded into hours, so 3725000 ms gives 3725 s and "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
