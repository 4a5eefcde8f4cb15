/*
 * Passes an error message and its throwable to Logcat at error level under the given tag.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
