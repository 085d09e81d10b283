/*
 * Reads the player type from the default shared preferences under the key player_type.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings stored in the app's default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(final Context context) {
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
