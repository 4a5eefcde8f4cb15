/*
 * Static getters for theme settings. Each call reads the default SharedPreferences again, so a
 * changed setting shows on the next call without a restart. The boolean flags default to false.
 * The accent colour defaults to DEFAULT_ACCENT_COLOR when no value is stored. Icon tinting follows
 * the accent: tint only when an accent was stored, and tint with that accent.
 */
package musicplayer.musicapps.music.mp3player.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The theme settings, read from the default preferences.
 */
public final class ThemeUtils {

    /**
     * An opaque ARGB colour, used when no "accent_color" is stored.
     */
    public static final int DEFAULT_ACCENT_COLOR = 0xFFE91E63;

    private ThemeUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isDarkTheme(Context context) {
        // Each flag reads its own key, and a missing key counts as false.
        return prefs(context).getBoolean("dark_theme", false);
    }

    public static boolean isBlueTheme(Context context) {
        return prefs(context).getBoolean("blue_theme", false);
    }

    public static boolean isColoredNavigation(Context context) {
        return prefs(context).getBoolean("colored_navigation", false);
    }

    public static boolean isCustomTheme(Context context) {
        return prefs(context).getBoolean("custom_theme", false);
    }

    public static boolean hasCustomAccent(Context context) {
        // This checks whether the key exists, not its value, so a stored colour equal to the
        // default still counts as custom.
        return prefs(context).contains("accent_color");
    }

    public static int getAccentColor(Context context) {
        return prefs(context).getInt("accent_color", DEFAULT_ACCENT_COLOR);
    }

    public static boolean shouldTintIcons(Context context) {
        // Icons are tinted only once a user accent is stored, because this mirrors
        // hasCustomAccent.
        return hasCustomAccent(context);
    }

    public static int getIconTintColor(Context context) {
        // Returns the stored accent, or the default when none is stored. Callers that check
        // shouldTintIcons first only ever see a stored value.
        return getAccentColor(context);
    }
}
