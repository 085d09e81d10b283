/*
 * Static screen helpers that read orientation and display size from the context's resources.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures for layouts that size their columns against the whole screen.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Columns are adapted in landscape, where a list can be wider than the screen's portrait width.
     */
    public static boolean shouldAdaptColumns(final Context context) {
        // Reads the current configuration, so the answer changes after a rotation.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in pixels when held upright: the shorter of its two sides.
     */
    public static int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1920 by 1080 in landscape or 1080 by 1920 in portrait both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
