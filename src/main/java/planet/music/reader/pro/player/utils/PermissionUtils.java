/*
 * Checks whether READ_EXTERNAL_STORAGE is granted right now, under Robolectric or on a device;
 * requesting the permission is left to callers when this returns false.
 */
package planet.music.reader.pro.player.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
