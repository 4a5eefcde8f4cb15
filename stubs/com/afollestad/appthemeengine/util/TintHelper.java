// Stand-in for the unserved App Theme Engine library: its TintHelper, tinting a view with one colour.
package com.afollestad.appthemeengine.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class TintHelper {

    private TintHelper() {
    }

    public static void setTintAuto(View view, int color, boolean isDark) {
        if (view instanceof ProgressBar) {
            ProgressBar progressBar = (ProgressBar) view;
            Drawable indeterminate = progressBar.getIndeterminateDrawable();
            if (indeterminate != null) {
                indeterminate.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            Drawable progress = progressBar.getProgressDrawable();
            if (progress != null) {
                progress.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        } else if (view instanceof EditText) {
            int normal = isDark ? 0xB3FFFFFF : 0x8A000000;
            int disabled = isDark ? 0x4DFFFFFF : 0x42000000;
            ColorStateList tint = new ColorStateList(
                    new int[][]{
                            {-android.R.attr.state_enabled},
                            {android.R.attr.state_focused},
                            {android.R.attr.state_activated},
                            {}},
                    new int[]{disabled, color, color, normal});
            ViewCompat.setBackgroundTintList(view, tint);
            ((EditText) view).setHighlightColor(withAlpha(color, 0x66));
        } else if (view instanceof TextView) {
            ((TextView) view).setHighlightColor(withAlpha(color, 0x66));
            ((TextView) view).setLinkTextColor(color);
        } else if (view != null && view.getBackground() != null) {
            view.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
