/*
 * Supplies the screens' player settings; the player type is always STREAM, whatever the context.
 */
package com.miritix.rebeccamalope;

import android.content.Context;

/**
 * The screens' player settings.
 */
public class PodcastPreferences {
    // STREAM is the only player type, so no setting chooses another
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
