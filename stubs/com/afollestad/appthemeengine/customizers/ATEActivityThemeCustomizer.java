// Stand-in for the unserved App Theme Engine library: the activity-theme customizer interface.
// ATEActivity applies getActivityTheme() as the activity theme when it is not 0.
package com.afollestad.appthemeengine.customizers;

public interface ATEActivityThemeCustomizer {
    /** The activity theme style resource, or 0 for none. */
    int getActivityTheme();
}
