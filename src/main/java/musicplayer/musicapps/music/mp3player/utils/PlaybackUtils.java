/*
 * Analytics entry points, each writing one debug line to Logcat under the tag Analytics, prefixed
 * with the kind of call.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.util.Log;

/**
 * Analytics calls. No analytics service is used: they only log.
 */
public final class PlaybackUtils {

    /**
     * One shared tag, so every call can be filtered together.
     */
    private static final String TAG = "Analytics";

    private PlaybackUtils() {
    }

    public static void setCurrentPage(Context context, String page) {
        Log.d(TAG, "page " + page);
    }

    public static void record(Context context, String page) {
        Log.d(TAG, "record " + page);
    }

    public static void trackScreen(Context context, String screen) {
        Log.d(TAG, "screen " + screen);
    }

    public static void showStatus(Context context, String category, String action) {
        Log.d(TAG, "status " + category + " " + action);
    }

    public static void trackEvent(Context context, String category, String action) {
        // trackEvent and logEvent write identical lines, so the log cannot tell them apart.
        Log.d(TAG, "event " + category + " " + action);
    }

    public static void logEvent(Context context, String category, String action) {
        Log.d(TAG, "event " + category + " " + action);
    }
}
