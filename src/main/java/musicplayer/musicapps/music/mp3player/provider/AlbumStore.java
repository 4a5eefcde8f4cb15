/*
 * A lazily created singleton that passes a track id to PlaylistStore.updateHistory with the
 * "last_played = ?" expression and the current time in milliseconds since the epoch.
 */
package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;

/**
 * Records when a track last started, for the recently played list.
 */
public final class AlbumStore {

    /**
     * Created on first use inside the synchronized getInstance.
     */
    private static AlbumStore instance;

    private AlbumStore() {
    }

    public static synchronized AlbumStore getInstance() {
        if (instance == null) {
            instance = new AlbumStore();
        }
        return instance;
    }

    public void recordPlayed(Context context, long trackId) {
        // The timestamp is taken at the moment of the call, so calling this later than the track's
        // start records a later time.
        PlaylistStore.updateHistory(context, trackId, "last_played = ?", System.currentTimeMillis());
    }
}
