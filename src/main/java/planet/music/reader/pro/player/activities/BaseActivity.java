/*
 * Adds a light or dark theme and broadcast fan-out to the service-binding base activity. Service
 * broadcasts arriving through AlbumUtils.broadcasts are moved to the main thread, and dispatch
 * maps each one, by its action, to a call on every registered MusicStateListener. The subscription
 * lives from onCreate to onDestroy.
 */
package planet.music.reader.pro.player.activities;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import musicplayer.musicapps.music.mp3player.listeners.MusicStateListener;
import musicplayer.musicapps.music.mp3player.model.ThemeUtils;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;
import planet.music.reader.pro.player.MusicService;
import planet.music.reader.pro.player.R;

/**
 * A themed activity that binds MusicService and hands the service's broadcasts to its
 * MusicStateListeners.
 */
public class BaseActivity extends BaseNoThemeActivity {

    private final List<MusicStateListener> musicStateListeners = new ArrayList<>();
    private Disposable broadcastSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before any content view is inflated,
        // or the views would not use it.
        setTheme(ThemeUtils.isDarkTheme(this) ? R.style.AppThemeDark : R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        // observeOn delivers every broadcast on the main thread, so listeners can touch views.
        // Errors are only printed.
        broadcastSubscription = AlbumUtils.broadcasts
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::dispatch, Throwable::printStackTrace);
    }

    @Override
    protected void onDestroy() {
        // Disposing stops broadcasts from reaching listeners of a destroyed activity.
        broadcastSubscription.dispose();
        super.onDestroy();
    }

    private void dispatch(Intent intent) {
        String action = intent.getAction();
        // A copy is iterated, so a listener can add or remove listeners during dispatch without a
        // ConcurrentModificationException.
        for (MusicStateListener listener : new ArrayList<>(musicStateListeners)) {
            if (MusicService.META_CHANGED.equals(action)) {
                listener.onMetaChanged();
            } else if (MusicService.PLAYSTATE_CHANGED.equals(action)) {
                listener.onPlayStateChanged();
            } else if (MusicService.QUEUE_CHANGED.equals(action)) {
                listener.onQueueChanged();
            } else if (MusicService.PLAYLIST_CHANGED.equals(action) || MusicService.REFRESH.equals(action)) {
                listener.onPlaylistChanged();
            }
        }
    }

    public void addMusicStateListener(MusicStateListener listener) {
        // Null listeners and listeners already registered are ignored, so each one is called at
        // most once per broadcast.
        if (listener != null && !musicStateListeners.contains(listener)) {
            musicStateListeners.add(listener);
        }
    }

    public void removeMusicStateListener(MusicStateListener listener) {
        musicStateListeners.remove(listener);
    }
}
