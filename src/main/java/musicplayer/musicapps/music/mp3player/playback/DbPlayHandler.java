package musicplayer.musicapps.music.mp3player.playback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A handler on the given looper that hands its messages to a weakly held callback.
 */
public class DbPlayHandler<T extends DbPlayHandler.Callback> extends Handler {

    public interface Callback {
        void handleMessage(Message msg);
    }

    private final WeakReference<T> callback;

    public DbPlayHandler(T callback, Looper looper) {
        super(looper);
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        T target = callback.get();
        if (target != null) {
            target.handleMessage(msg);
        }
    }
}
