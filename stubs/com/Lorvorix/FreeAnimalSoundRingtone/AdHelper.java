/*
 * All calls return at once, ignoring every argument.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's helper, which is not part of this build: it loads and shows no ads.
 * The screens call it where the real one would fill their ad layout.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(final Activity activity, final LinearLayout layout) {
    }

    public static void refresh() {
    }
}
