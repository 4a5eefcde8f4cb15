package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;

import musicplayer.musicapps.music.mp3player.model.ThemeUtils;

public final class PrefUtils {

    private PrefUtils() {
    }

    /** The theme engine's configuration key of the current theme. */
    public static String getThemeKey(Context context) {
        return ThemeUtils.isDarkTheme(context) ? "dark_theme" : "light_theme";
    }
}
