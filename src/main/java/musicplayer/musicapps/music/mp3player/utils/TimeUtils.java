/*
 * Formats a length given in whole seconds as a clock-style string.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(Context context, long seconds) {
        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05". 125
        // seconds gives "2:05".
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
