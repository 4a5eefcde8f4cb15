/*
 * Turns a media-button key press into a MusicService command string and starts the service with it
 * under a wake lock. The lock is released only when handleIntent is called with that service
 * intent.
 */
package planet.music.reader.pro.player.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

import planet.music.reader.pro.player.MusicService;

/**
 * Turns media button presses into MusicService commands. The service is started under a wake lock
 * that handleIntent releases.
 */
public class MediaButtonIntentReceiver extends WakefulBroadcastReceiver {

    private static final String SERVICECMD = "planet.music.reader.pro.player.musicservicecommand";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the press is acted on; handling the release too would send every command twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String command = commandFor(event.getKeyCode());
        // Keys without a mapping are left for other receivers, since the broadcast is not aborted.
        if (command == null) {
            return;
        }
        Intent serviceIntent = new Intent(context, MusicService.class)
                .setAction(SERVICECMD)
                .putExtra("command", command)
                .putExtra("frommediabutton", true);
        startWakefulService(context, serviceIntent);
        // abortBroadcast is only allowed on ordered broadcasts; it keeps lower-priority receivers
        // from handling the same press.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    static String commandFor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "stop";
            case KeyEvent.KEYCODE_HEADSETHOOK:
            // The headset hook and play/pause both map to one toggle command.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "togglepause";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "previous";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return "pause";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "play";
            default:
                return null;
        }
    }

    /** Releases the wake lock taken for the intent. */
    public static boolean handleIntent(Intent intent) {
        // Returns completeWakefulIntent's result, which is false when the intent holds no wake
        // lock.
        return completeWakefulIntent(intent);
    }
}
