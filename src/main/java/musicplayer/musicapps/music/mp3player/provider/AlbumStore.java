package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Records when a track last started, for the recently played list.
 */
public final class AlbumStore {

    private static AlbumStore instance;

    private AlbumStore() {
    }

    public static synchronized AlbumStore getInstance() {
        if (instance == null) {
            instance = new AlbumStore();
        }
        return instance;
    }

    public void refreshAlbum(Context context, long trackId) {
        if (trackId < 0) {
            return;
        }
        SQLiteDatabase db = PlaylistStore.database(context);
        db.execSQL("INSERT OR IGNORE INTO play_history (track_id) VALUES (?)", new Object[]{trackId});
        db.execSQL("UPDATE play_history SET last_played = ? WHERE track_id = ?",
                new Object[]{System.currentTimeMillis(), trackId});
    }
}
