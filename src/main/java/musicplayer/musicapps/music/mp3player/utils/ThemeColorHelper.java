/*
 * Static colour helpers that tint the window's status bar and a floating action button from a
 * given colour.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;

public final class ThemeColorHelper {

    private ThemeColorHelper() {
    }

    /** Colours the status bar after the header, a shade darker. */
    public static void applyHeaderColor(Activity activity, String themeKey, int color) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Scaling HSV value by 0.8 darkens the colour and keeps its hue; for example a value
            // of 1.0 becomes 0.8.
            hsv[2] *= 0.8f;
            activity.getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
    }

    public static void tintFab(FloatingActionButton fab, int color) {
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
