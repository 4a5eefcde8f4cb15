// Stand-in for the unserved App Theme Engine library: its base activity. It applies the theme a
// subclass chooses through ATEActivityThemeCustomizer before the window is created, and colours
// the status bar.
package com.afollestad.appthemeengine;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer;

public class ATEActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (this instanceof ATEActivityThemeCustomizer) {
            int theme = ((ATEActivityThemeCustomizer) this).getActivityTheme();
            if (theme != 0) {
                setTheme(theme);
            }
        }
        super.onCreate(savedInstanceState);
    }

    /** The ATE config key; subclasses override it. */
    public String getATEKey() {
        return null;
    }

    /** Applies the theme to the activity: the status bar takes the theme's colorPrimaryDark. */
    public void applyTheme(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        TypedArray values = activity.getTheme().obtainStyledAttributes(
                new int[]{android.support.v7.appcompat.R.attr.colorPrimaryDark});
        try {
            if (values.hasValue(0)) {
                activity.getWindow().setStatusBarColor(values.getColor(0, 0));
            }
        } finally {
            values.recycle();
        }
    }
}
