/*
 * Stores playlists, Favourites among them, and play history in the app's SQLite database, reached
 * through PlaylistStore.database(). Playlist songs are rows of path and position, and every change
 * to an order rewrites all rows of that playlist inside one transaction. Each change to a
 * playlist's songs, and each deletion, publishes the playlist id on changes. getFavouritesId
 * creates Favourites when it is missing, and getPlaylists calls it first. Play history is read and
 * reset one column at a time.
 */
package musicplayer.musicapps.music.mp3player.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import musicplayer.musicapps.music.mp3player.data.Playlist;
import planet.music.reader.pro.player.MusicApplication;
import planet.music.reader.pro.player.R;

/**
 * The stored playlists, Favourites among them, and the play history, in the app's database.
 * Favourites is the playlist named R.string.my_favourite_title.
 */
public final class FavouriteQuery {

    /** The id of each stored playlist whose songs were changed, so that open lists load them again. */
    public static final Subject<Long> changes = PublishSubject.<Long>create().toSerialized();

    private FavouriteQuery() {
    }

    public static Observable<List<Playlist>> getPlaylists() {
        // Nothing touches the database until someone subscribes. Each subscription runs the query
        // again.
        return Observable.fromCallable(() -> {
            // Favourites is created here when missing, so it always appears in the list, which is
            // ordered by _id.
            getFavouritesId(MusicApplication.getContext());
            List<Playlist> playlists = new ArrayList<>();
            try (Cursor cursor = PlaylistStore.database().query("playlists", new String[]{"_id", "name"},
                    null, null, null, null, "_id")) {
                while (cursor.moveToNext()) {
                    playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
                }
            }
            return playlists;
        });
    }

    /** The id of Favourites, which is created when it is missing. */
    public static synchronized long getFavouritesId(Context context) {
        // The method is synchronized so that two callers cannot both find Favourites missing and
        // both create it.
        String name = context.getString(R.string.my_favourite_title);
        long id = findPlaylist(name);
        return id >= 0 ? id : createPlaylist(name);
    }

    private static long findPlaylist(String name) {
        try (Cursor cursor = PlaylistStore.database().query("playlists", new String[]{"_id"}, "name=?",
                new String[]{name}, null, null, null)) {
            // Returns -1 when no playlist has this name.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    /** Creates an empty playlist and returns its id, or -1 when the name is taken. */
    public static long createPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("date_added", System.currentTimeMillis());
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return PlaylistStore.database().insert("playlists", null, values);
    }

    public static List<String> getPaths(long playlistId) {
        // Paths come back in their stored position order. The list is a fresh ArrayList, so
        // callers may change it freely.
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = PlaylistStore.database().query("playlist_songs", new String[]{"path"},
                "playlist_id=?", new String[]{String.valueOf(playlistId)}, null, null, "position")) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    /** Appends the paths that the playlist does not hold yet; returns how many were added. */
    public static synchronized int addToPlaylist(long playlistId, List<String> paths) {
        // present grows as paths are added. A duplicate inside the given list is therefore skipped
        // too, and each new path's position is the current size. For example, with 3 stored paths,
        // adding [a, b, a] puts a at 3 and b at 4, and skips the second a.
        List<String> present = getPaths(playlistId);
        SQLiteDatabase db = PlaylistStore.database();
        int added = 0;
        for (String path : paths) {
            if (path == null || present.contains(path)) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("playlist_id", playlistId);
            values.put("position", present.size());
            values.put("path", path);
            db.insert("playlist_songs", null, values);
            present.add(path);
            added++;
        }
        // Nothing is published when no path was new, so listeners do not reload for nothing.
        if (added > 0) {
            changes.onNext(playlistId);
        }
        return added;
    }

    public static synchronized void moveSong(Playlist playlist, int from, int to) {
        List<String> paths = getPaths(playlist.id);
        // An index out of range leaves the playlist untouched and publishes nothing.
        if (from < 0 || to < 0 || from >= paths.size() || to >= paths.size()) {
            return;
        }
        // The row is removed first, then inserted at the target index in the shortened list. For
        // example, [a, b, c, d] with from 0 and to 2 gives [b, c, a, d].
        paths.add(to, paths.remove(from));
        writePaths(playlist.id, paths);
    }

    private static void writePaths(long playlistId, List<String> paths) {
        SQLiteDatabase db = PlaylistStore.database();
        // The delete and all the re-inserts commit together or not at all. Positions are
        // renumbered 0 to n-1 each time.
        db.beginTransaction();
        try {
            db.delete("playlist_songs", "playlist_id=?", new String[]{String.valueOf(playlistId)});
            for (int i = 0; i < paths.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("playlist_id", playlistId);
                values.put("position", i);
                values.put("path", paths.get(i));
                db.insert("playlist_songs", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The id is published only after the transaction has ended. If an exception is thrown
        // before that, nothing is published.
        changes.onNext(playlistId);
    }

    public static void deletePlaylist(Playlist playlist) {
        SQLiteDatabase db = PlaylistStore.database();
        // Song rows are deleted before the playlist row. The deleted id is still published, so
        // open lists can notice.
        db.delete("playlist_songs", "playlist_id=?", new String[]{String.valueOf(playlist.id)});
        db.delete("playlists", "_id=?", new String[]{String.valueOf(playlist.id)});
        changes.onNext(playlist.id);
    }

    public static void clearFavourites(Context context) {
        // An empty list deletes every Favourites row and publishes the Favourites id.
        writePaths(getFavouritesId(context), new ArrayList<>());
    }

    public static boolean isFavourite(Context context, String path) {
        // A null path is never a favourite. Every call reads the whole Favourites list from the
        // database.
        return path != null && getPaths(getFavouritesId(context)).contains(path);
    }

    public static synchronized void removeFromFavourites(Context context, String path) {
        List<String> paths = getPaths(getFavouritesId(context));
        // List.remove(Object) drops the first match only. Even when the path is absent, the list
        // is rewritten and a change is published.
        paths.remove(path);
        writePaths(getFavouritesId(context), paths);
    }

    /** Track ids of the play history with a non-zero column, highest first. */
    public static List<Long> getHistory(String column) {
        List<Long> ids = new ArrayList<>();
        // The column name is concatenated into the SQL, so it must be a column of play_history.
        // Rows where it is zero are left out, and the rest are ordered highest first.
        try (Cursor cursor = PlaylistStore.database().query("play_history", new String[]{"track_id"},
                column + ">0", null, null, null, column + " DESC")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    public static void clearHistory(String column) {
        // Every row's value in the column is set to 0. The rows stay, but getHistory no longer
        // returns them for that column.
        ContentValues values = new ContentValues();
        values.put(column, 0);
        PlaylistStore.database().update("play_history", values, null, null);
    }
}
