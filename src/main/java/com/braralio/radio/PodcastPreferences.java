/*
 * Static access to the stored player type; the private constructor keeps the class from being
 * instantiated.
 */
package com.braralio.radio;

import android.content.Context;

/**
 * The listener's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** How audio is played: "PLAYER_TYPE" in the app's preferences, streaming by default. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.braralio.radio.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
