/*
 * Clears the automatic playlists. Last added is cleared by moving a time cutoff, stored in the
 * default preferences, to the current time. Recently played and top tracks are cleared by passing
 * a play history column name to FavouriteQuery.clearHistory.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;

/**
 * Clearing of the automatic playlists.
 */
public final class MusicUtils {

    private MusicUtils() {
    }

    /** Songs added before this time are left out of the last added list. */
    public static long getLastAddedCutoff(Context context) {
        // The default 0 excludes nothing, since every add time lies after it.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_added_cutoff", 0);
    }

    public static void clearLastAdded(Context context) {
        // Setting the cutoff to now hides every song added before this call without deleting
        // anything.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("last_added_cutoff", System.currentTimeMillis()).apply();
    }

    public static void clearRecentlyPlayed(Context context) {
        // These names match the columns of the play_history table.
        FavouriteQuery.clearHistory("last_played");
    }

    public static void clearTopTracks(Context context) {
        FavouriteQuery.clearHistory("play_count");
    }
}
