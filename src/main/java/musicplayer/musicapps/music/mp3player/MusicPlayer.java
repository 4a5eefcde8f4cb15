/*
 * Binds the app to MusicService and sends playback commands to it through the IMusicService proxy
 * held in the static service field. bindToService fills that field when the binding connects and
 * clears it on disconnect. Every other method checks the field for null first, so a call made
 * before the connection or after a disconnect does nothing, or returns 0 or an empty array. Each
 * method catches and logs its own remote failure, so none reaches the caller.
 */
package musicplayer.musicapps.music.mp3player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import planet.music.reader.pro.player.IMusicService;
import planet.music.reader.pro.player.MusicService;

/** The app's side of MusicService: binds it and calls it through IMusicService. */
public final class MusicPlayer {

    private static final String TAG = "MusicPlayer";

    /**
     * Volatile because the connection callbacks write it while playAll may read it on another
     * thread, since the adapters run playAll inside BackgroundTasks.run; null whenever no binding
     * is live.
     */
    public static volatile IMusicService service;

    private MusicPlayer() {
    }

    /** Starts and binds the service; the callback is told when it is bound. Returns the binding's token. */
    public static ServiceConnection bindToService(Context context, ServiceConnection callback) {
        // The application context keeps the binding apart from the caller's lifetime;
        // unbindFromService uses the same context, which unbinding needs.
        Context app = context.getApplicationContext();
        // The service is started before it is bound so it keeps running after the last unbind,
        // since a started service runs until it is stopped.
        app.startService(new Intent(app, MusicService.class));
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The proxy is set before the caller's callback runs, so that callback can already
                // send commands.
                service = IMusicService.Stub.asInterface(binder);
                if (callback != null) {
                    callback.onServiceConnected(name, binder);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the proxy turns later commands into no-ops until a new connection
                // arrives.
                service = null;
                if (callback != null) {
                    callback.onServiceDisconnected(name);
                }
            }
        };
        // BIND_AUTO_CREATE creates the service if needed; the returned connection is the token
        // that unbindFromService takes.
        app.bindService(new Intent(app, MusicService.class), connection, Context.BIND_AUTO_CREATE);
        return connection;
    }

    public static void unbindFromService(Context context, ServiceConnection token) {
        context.getApplicationContext().unbindService(token);
    }

    public static void playAll(Context context, long[] ids, int position, long sourceId,
                               AlbumArtUris.ShuffleSource sourceType, boolean forceShuffle) {
        // With no binding, or a null or empty id list, the current queue is left untouched.
        if (service == null || ids == null || ids.length == 0) {
            return;
        }
        try {
            // Shuffle is switched on before the queue opens; when forceShuffle is false the
            // service keeps whatever shuffle mode it had.
            if (forceShuffle) {
                service.setShuffleMode(MusicService.SHUFFLE_NORMAL);
            }
            service.openQueue(ids, position, sourceId, sourceType.value);
            service.play();
        } catch (RemoteException e) {
            Log.e(TAG, "playAll", e);
        }
    }

    public static void next(Context context) {
        try {
            if (service != null) {
                service.next();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "next", e);
        }
    }

    public static void previous(Context context, boolean force) {
        try {
            if (service != null) {
                service.previous(force);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "previous", e);
        }
    }

    public static void playOrPause() {
        try {
            if (service != null) {
                // Two remote calls: the state is read first, then the opposite command is sent.
                if (service.isPlaying()) {
                    service.pause();
                } else {
                    service.play();
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "playOrPause", e);
        }
    }

    public static void seek(long position) {
        try {
            if (service != null) {
                service.seekTo(position);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "seek", e);
        }
    }

    public static long position() {
        try {
            if (service != null) {
                return service.getPosition();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "position", e);
        }
        // Returns 0 both when unbound and when the call fails, which looks the same as a real
        // position at the very start.
        return 0;
    }

    public static long[] getQueue() {
        try {
            if (service != null) {
                return service.getQueueIds();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getQueue", e);
        }
        // An empty array, never null, so callers can read its length without a check.
        return new long[0];
    }

    public static void moveQueueItem(int from, int to) {
        try {
            if (service != null) {
                service.moveQueueItem(from, to);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "moveQueueItem", e);
        }
    }

    public static void refresh() {
        try {
            if (service != null) {
                service.refresh();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "refresh", e);
        }
    }
}
