/*
 * Reports whether the lock screen is showing; when no KeyguardManager is available it counts as
 * unlocked.
 */
package planet.music.reader.pro.player.utils;

import android.app.KeyguardManager;
import android.content.Context;

public final class KeyguardUtils {

    private KeyguardUtils() {
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }
}
