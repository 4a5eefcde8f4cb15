/*
 * Persists the play queue and its shuffle history as rows of one SQLite database, which also
 * creates the playlist and play history tables. A static helper opens that database once per
 * application context, and updateHistory uses the same helper. saveQueue rewrites both queue
 * tables in one transaction. loadQueue and then loadHistory read them back in position order, and
 * loadHistory drops indexes that do not fit the loaded queue. The queue methods are synchronized
 * on the single instance, so a save and a load never interleave.
 */
package musicplayer.musicapps.music.mp3player.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import musicplayer.musicapps.music.mp3player.playback.QueueEntry;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import planet.music.reader.pro.player.MusicApplication;

/**
 * Keeps the play queue and the shuffle history in the app's own database, which also holds the
 * playlists and the play history.
 */
public final class PlaylistStore {

    /**
     * Created lazily by getInstance and holds no state of its own.
     */
    private static PlaylistStore instance;
    /**
     * The cached helper, which is replaced when the application context changes.
     */
    private static Database database;

    private PlaylistStore() {
    }

    public static synchronized PlaylistStore getInstance() {
        if (instance == null) {
            instance = new PlaylistStore();
        }
        return instance;
    }

    /**
     * Compares the context by identity with the helper's stored application context.
     * getWritableDatabase opens the file and creates the tables through onCreate the first time.
     */
    static synchronized SQLiteDatabase database(Context context) {
        // one per application: a new application (a new test) opens its own database
        if (database == null || database.context != context.getApplicationContext()) {
            database = new Database(context.getApplicationContext());
        }
        return database.getWritableDatabase();
    }

    static SQLiteDatabase database() {
        return database(MusicApplication.getContext());
    }

    /** Sets the assignment on the track's play history row, which is added when missing. */
    static void updateHistory(Context context, long trackId, String assignment, Object... values) {
        // A negative id such as -1 means no track, so nothing is written.
        if (trackId < 0) {
            return;
        }
        SQLiteDatabase db = database(context);
        // Creates the row with play_count and last_played at their default 0. The primary key on
        // track_id makes this a no-op when the row already exists, so the update below always
        // finds exactly one row.
        db.execSQL("INSERT OR IGNORE INTO play_history (track_id) VALUES (?)", new Object[]{trackId});
        // Appends the track id as the last bound argument to fill the WHERE placeholder. With one
        // placeholder in the assignment and values {1}, args becomes {1, trackId}.
        Object[] args = Arrays.copyOf(values, values.length + 1);
        args[values.length] = trackId;
        db.execSQL("UPDATE play_history SET " + assignment + " WHERE track_id = ?", args);
    }

    /**
     * Empties and refills both tables inside one transaction. If any step throws, endTransaction
     * rolls back and the previously saved queue stays.
     */
    public synchronized void saveQueue(Context context, List<QueueEntry> queue, LinkedList<Integer> history) {
        SQLiteDatabase db = database(context);
        db.beginTransaction();
        try {
            db.delete("queue", null, null);
            db.delete("shuffle_history", null, null);
            // One ContentValues is reused for every row. Each queue row sets all five columns, so
            // nothing from the previous row carries over.
            ContentValues values = new ContentValues();
            for (int i = 0; i < queue.size(); i++) {
                QueueEntry entry = queue.get(i);
                // Stores the list index so loadQueue can restore the order with ORDER BY position.
                values.put("position", i);
                values.put("track_id", entry.trackId);
                values.put("source_id", entry.sourceId);
                values.put("source_type", entry.sourceType.value);
                values.put("source_position", entry.sourcePosition);
                db.insert("queue", null, values);
            }
            // A null history leaves shuffle_history empty after the delete above.
            if (history != null) {
                // Cleared so the queue columns are not sent into shuffle_history inserts, since
                // that table has only position and queue_index.
                values.clear();
                int i = 0;
                for (Integer index : history) {
                    values.put("position", i++);
                    values.put("queue_index", index);
                    db.insert("shuffle_history", null, values);
                }
            }
            // Without this mark, endTransaction discards every change made above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<QueueEntry> loadQueue(Context context) {
        List<QueueEntry> queue = new ArrayList<>();
        // The column order here fixes the cursor indexes 0 to 3 read below. try-with-resources
        // closes the cursor.
        try (Cursor cursor = database(context).query("queue",
                new String[]{"track_id", "source_id", "source_type", "source_position"},
                null, null, null, null, "position")) {
            while (cursor.moveToNext()) {
                // An unknown source_type integer maps to NA through fromValue.
                queue.add(new QueueEntry(cursor.getLong(0), cursor.getLong(1),
                        AlbumArtUris.ShuffleSource.fromValue(cursor.getInt(2)), cursor.getInt(3)));
            }
        }
        return queue;
    }

    /** The saved shuffle history, without entries that point past a queue of queueSize. */
    public synchronized LinkedList<Integer> loadHistory(Context context, int queueSize) {
        LinkedList<Integer> history = new LinkedList<>();
        try (Cursor cursor = database(context).query("shuffle_history", new String[]{"queue_index"},
                null, null, null, null, "position")) {
            while (cursor.moveToNext()) {
                int index = cursor.getInt(0);
                // Drops indexes outside 0..queueSize-1: with queueSize 3, stored [0, 5, 2, -1]
                // loads as [0, 2].
                if (index >= 0 && index < queueSize) {
                    history.add(index);
                }
            }
        }
        return history;
    }

    /**
     * Owns the schema at version 1 and remembers the application context it was built for.
     * database(Context) compares that context to decide whether to reuse the helper.
     */
    private static final class Database extends SQLiteOpenHelper {

        final Context context;

        Database(Context context) {
            super(context, "music.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE queue (position INTEGER, track_id INTEGER, source_id INTEGER,"
                    + " source_type INTEGER, source_position INTEGER)");
            db.execSQL("CREATE TABLE shuffle_history (position INTEGER, queue_index INTEGER)");
            // name is UNIQUE, so a second playlist with the same name cannot be inserted.
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE,"
                    + " date_added INTEGER)");
            db.execSQL("CREATE TABLE playlist_songs (playlist_id INTEGER, position INTEGER, path TEXT)");
            // The track_id primary key is what makes INSERT OR IGNORE in updateHistory skip rows
            // that already exist.
            db.execSQL("CREATE TABLE play_history (track_id INTEGER PRIMARY KEY, play_count INTEGER DEFAULT 0,"
                    + " last_played INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
