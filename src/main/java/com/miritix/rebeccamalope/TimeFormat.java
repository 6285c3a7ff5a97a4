/*
 * Truncates to whole seconds and never rolls minutes into hours: 65999 ms gives 1:05, and 3725000
 * ms gives 62:05.
 */
package com.miritix.rebeccamalope;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormat {
    // Milliseconds as m:ss
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        // Locale.US keeps ASCII digits whatever the device's locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
