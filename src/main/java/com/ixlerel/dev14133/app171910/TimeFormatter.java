package com.ixlerel.dev14133.app171910;

import java.util.Locale;

/**
 * Formats a play time for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
