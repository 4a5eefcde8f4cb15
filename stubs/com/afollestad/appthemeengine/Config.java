// Stand-in for the unserved App Theme Engine library: its config reader. Each config key names a
// SharedPreferences file; the values are read from it (ints "text_color_primary",
// "text_color_secondary", "icon_color", "accent_color", "theme_style"), otherwise the defaults below.
package com.afollestad.appthemeengine;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

    private static final int DEFAULT_TEXT_PRIMARY = 0xFF212121;
    private static final int DEFAULT_TEXT_SECONDARY = 0xFF757575;
    private static final int DEFAULT_ICON = 0xFF757575;
    private static final int DEFAULT_ACCENT = 0xFFE91E63;
    private static final int DEFAULT_THEME_STYLE = 0;

    private static int read(Context context, String key, String name, int fallback) {
        SharedPreferences prefs = context.getSharedPreferences(
                key != null ? key : "ate_default", Context.MODE_PRIVATE);
        return prefs.getInt(name, fallback);
    }

    /** Primary text colour. */
    public static int textColorPrimary(Context context, String key) {
        return read(context, key, "text_color_primary", DEFAULT_TEXT_PRIMARY);
    }

    /** Secondary text colour. */
    public static int textColorSecondary(Context context, String key) {
        return read(context, key, "text_color_secondary", DEFAULT_TEXT_SECONDARY);
    }

    /** Icon colour. */
    public static int iconColor(Context context, String key) {
        return read(context, key, "icon_color", DEFAULT_ICON);
    }

    /** Accent colour. */
    public static int accentColor(Context context, String key) {
        return read(context, key, "accent_color", DEFAULT_ACCENT);
    }

    /** Theme style index (0 = light, 1..5 = themed). */
    public static int themeStyle(Context context, String key) {
        return read(context, key, "theme_style", DEFAULT_THEME_STYLE);
    }
}
