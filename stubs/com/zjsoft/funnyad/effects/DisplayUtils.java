// Stand-in for the unserved funnyad effects library: its second dp to pixel helper, the same
// conversion as DensityUtils.
package com.zjsoft.funnyad.effects;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return DensityUtils.dpToPx(context, dp);
    }
}
