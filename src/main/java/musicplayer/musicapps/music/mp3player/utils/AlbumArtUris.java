/*
 * Static helpers shared by the screens: the ShuffleSource codes stored with queue entries, SDK
 * level checks, the album art content Uri, tint and contrast colours, plural strings, the playlist
 * toast, placeholders and AsyncTask cancelling. None keeps state beyond the fixed album art base
 * Uri.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import musicplayer.musicapps.music.mp3player.model.ThemeUtils;
import planet.music.reader.pro.player.R;

/**
 * Album art Uris, platform checks, colours and the small helpers the screens share.
 */
public final class AlbumArtUris {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private AlbumArtUris() {
    }

    /**
     * The source of a queue entry. value is the integer written to, and read back from, the queue
     * table's source_type column.
     */
    public enum ShuffleSource {
        NA(0), Album(1);

        public final int value;

        ShuffleSource(int value) {
            this.value = value;
        }

        /**
         * Searches the constants in order. A value with no match, such as 7, falls back to NA
         * instead of throwing.
         */
        public static ShuffleSource fromValue(int value) {
            for (ShuffleSource source : values()) {
                if (source.value == value) {
                    return source;
                }
            }
            return NA;
        }
    }

    /**
     * Each check compares the running SDK level with the first level named, so it is true on that
     * level and every later one.
     */
    public static boolean supportsQuitSafely() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean supportsStopForegroundFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean supportsHideWhen() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    /** A lighter tint for dark theme styles (1 to 5), the colour itself otherwise. */
    public static int toTintColor(int themeStyle) {
        // Styles 1 to 5 give white, and every other style, including 0, gives dark grey.
        return themeStyle >= 1 && themeStyle <= 5 ? Color.WHITE : Color.DKGRAY;
    }

    public static String getQuantityString(Context context, int pluralsId, int count) {
        // Passes count twice: once to pick the plural form and once as the format argument that
        // fills in the number.
        return context.getResources().getQuantityString(pluralsId, count, count);
    }

    public static void showAddedToPlaylist(Context context, int count) {
        Toast.makeText(context, context.getString(R.string.added_to_playlist,
                getQuantityString(context, R.plurals.Nsongs, count)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Ignores the context and returns the same drawable as getAlbumPlaceholder.
     */
    public static int getArtistPlaceholder(Context context) {
        return R.drawable.ic_music_default_big;
    }

    public static int getAlbumPlaceholder(Context context) {
        return R.drawable.ic_music_default_big;
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.getAccentColor(context);
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        // Weights the channels by perceived brightness and scales the sum to 0..1. White gives 1.0
        // and black text; pure red gives about 0.299 and white text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static void cancelTask(AsyncTask task) {
        // Does nothing for null. Passing true lets the thread of a running task be interrupted.
        if (task != null) {
            task.cancel(true);
        }
    }
}
