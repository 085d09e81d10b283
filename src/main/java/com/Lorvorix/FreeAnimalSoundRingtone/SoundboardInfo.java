/*
 * Gives a soundboard its shared name. getDefaultId reads the label's string resource id from the
 * app's ApplicationInfo, and getName turns that id, or any other string id, into text through the
 * Context.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.content.Context;

/**
 * The name a soundboard goes by when it shares a sound: the app's label.
 */
public final class SoundboardInfo {

    private SoundboardInfo() {
    }

    /**
     * @return the string resource id of the app's label
     */
    public static int getDefaultId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(final Context context, final int id) {
        return context.getString(id);
    }
}
