/*
 * Activity base that binds the music service through MusicPlayer from onCreate to onDestroy. Once
 * connected, it registers a Messenger so service messages arrive in handleMessage on the main
 * thread, then calls the refreshPlayerState hook. The remaining public methods are empty hooks for
 * subclasses.
 */
package planet.music.reader.pro.player.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;

/**
 * Binds MusicService for the activity and receives the service's messages (MSG_PLAYER_IDLE) in
 * handleMessage.
 */
public class BaseNoThemeActivity extends AppCompatActivity implements ServiceConnection {

    private ServiceConnection serviceToken;
    /**
     * The handler runs on the main looper, so handleMessage always runs on the UI thread.
     * Returning true marks each message as handled.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        handleMessage(msg);
        return true;
    }));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlbumUtils.init();
        // The token returned here is the one needed to unbind later. onDestroy skips unbinding
        // when it is null.
        serviceToken = MusicPlayer.bindToService(this, this);
    }

    @Override
    protected void onDestroy() {
        // The callback is unregistered before unbinding, while the service reference is still
        // available.
        if (MusicPlayer.service != null) {
            try {
                MusicPlayer.service.unregisterCallback(messenger);
            } catch (RemoteException e) {
                Log.e("BaseNoThemeActivity", "unregister", e);
            }
        }
        if (serviceToken != null) {
            MusicPlayer.unbindFromService(this, serviceToken);
            serviceToken = null;
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // This uses MusicPlayer.service rather than the binder argument, so it depends on that
            // field already being set when this runs.
            MusicPlayer.service.registerCallback(messenger);
        } catch (RemoteException e) {
            Log.e("BaseNoThemeActivity", "register", e);
        }
        // Subclasses override this to pull the current track and play state once the service is
        // reachable.
        refreshPlayerState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public void refreshPlayerState() {
    }

    public void refreshContent() {
    }

    public void onPlaylistChanged() {
    }

    public void handleMessage(Message msg) {
    }
}
