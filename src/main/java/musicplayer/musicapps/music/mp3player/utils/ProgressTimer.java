/*
 * Polls the music player's playing position on a half-second timer and publishes it as one shared
 * RxJava stream, emitting nothing while AlbumUtils reports that playback is stopped.
 */
package musicplayer.musicapps.music.mp3player.utils;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import musicplayer.musicapps.music.mp3player.MusicPlayer;

/**
 * The playing position, every half second while playing.
 */
public final class ProgressTimer {

    private static ProgressTimer instance;

    private ProgressTimer() {
    }

    /**
     * This is created lazily on the first call; synchronized makes concurrent first calls share
     * one instance.
     */
    public static synchronized ProgressTimer getInstance() {
        if (instance == null) {
            instance = new ProgressTimer();
        }
        return instance;
    }

    public Observable<Long> positionUpdates() {
        // Each subscriber gets its own timer, on RxJava's computation scheduler by default. The
        // first tick comes after 500 ms, and ticks taken while paused are dropped rather than
        // queued.
        return Observable.interval(500, TimeUnit.MILLISECONDS)
                .filter(tick -> AlbumUtils.isPlaying)
                .map(tick -> MusicPlayer.position());
    }
}
