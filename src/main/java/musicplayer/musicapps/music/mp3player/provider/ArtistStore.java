package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;

/**
 * Counts how often a track started, for the top tracks list.
 */
public final class ArtistStore {

    private static ArtistStore instance;

    private ArtistStore() {
    }

    public static synchronized ArtistStore getInstance() {
        if (instance == null) {
            instance = new ArtistStore();
        }
        return instance;
    }

    public void countPlay(Context context, long trackId) {
        PlaylistStore.updateHistory(context, trackId, "play_count = play_count + 1");
    }
}
