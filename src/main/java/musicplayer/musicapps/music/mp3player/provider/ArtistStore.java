package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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

    public void refreshArtist(Context context, long trackId) {
        if (trackId < 0) {
            return;
        }
        SQLiteDatabase db = PlaylistStore.database(context);
        db.execSQL("INSERT OR IGNORE INTO play_history (track_id) VALUES (?)", new Object[]{trackId});
        db.execSQL("UPDATE play_history SET play_count = play_count + 1 WHERE track_id = ?",
                new Object[]{trackId});
    }
}
