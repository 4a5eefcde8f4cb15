package planet.music.reader.pro.player;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/**
 * Hands the player's audio sessions to the system's audio effects (an equaliser app).
 */
public class Equalizer {

    private static int attachedSession = -1;

    private final Context context;

    public Equalizer(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Tells the effects that the session closes (close) or opens. */
    public static void setSessionEnabled(Context context, boolean close, int audioSessionId) {
        Intent intent = new Intent(close ? AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION
                : AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Makes the session the one the effects follow. */
    public static void attachSession(Context context, boolean enabled, int audioSessionId) {
        attachedSession = enabled ? audioSessionId : -1;
    }

    public void reset() {
        if (attachedSession != -1) {
            setSessionEnabled(context, true, attachedSession);
            setSessionEnabled(context, false, attachedSession);
        }
    }

    public void release() {
        attachedSession = -1;
    }
}
