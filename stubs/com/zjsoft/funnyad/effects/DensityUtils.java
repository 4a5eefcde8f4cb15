// Stand-in for the unserved funnyad effects library: its dp to pixel conversion.
package com.zjsoft.funnyad.effects;

import android.content.Context;

public final class DensityUtils {

    private DensityUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
