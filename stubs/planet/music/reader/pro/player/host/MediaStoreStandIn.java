/*
 * STAND-IN FOR THE HOST'S MEDIA PROVIDER.
 *
 * On a device, Android's MediaStore (authority "media") is served by the platform's media provider,
 * which belongs to the host, not to this app. Under Robolectric nothing serves it, so this small
 * ContentProvider takes its place: an in-memory SQLite database whose tables and views carry
 * MediaStore's column names. Queries pass projection, selection, selectionArgs and sortOrder straight
 * to SQLite through SQLiteQueryBuilder, the way the platform provider does (the selection is spliced
 * into the WHERE clause in parentheses, so callers' SQL fragments behave as on a device).
 *
 * Served URIs (volume "external"; "internal" audio is empty):
 *   audio/media, audio/media/#, audio/media/#/genres, audio/albums(/#), audio/artists(/#),
 *   audio/artists/#/albums, audio/genres(/#), audio/genres/#/members, file(/#),
 *   audio/albumart(/#) (openFile on albumart/# opens the stored _data file read-only), fs_id.
 * Registered by the test-scope helper planet.music.reader.pro.player.host.MediaStoreHost.
 */
package planet.music.reader.pro.player.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Serves MediaStore-style URIs from a private SQLite database. target() maps each URI to a table
 * or view to read, a table to write (null when the URI is read-only) and a fixed WHERE term.
 * query, update and delete run these through SQLiteQueryBuilder. insert first fills derived
 * columns and swaps artist and album names for ids. Unlike the platform provider, nothing here
 * scans storage, so a row exists only once insert, addTrack, addGenre or setAlbumArt has written
 * it.
 */
public class MediaStoreStandIn extends ContentProvider {

    public static final String AUTHORITY = "media";
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private static final int AUDIO = 1, AUDIO_ID = 2, AUDIO_ID_GENRES = 3, ALBUMS = 4, ALBUMS_ID = 5,
            ARTISTS = 6, ARTISTS_ID = 7, ARTISTS_ID_ALBUMS = 8, GENRES = 9, GENRES_ID = 10,
            GENRES_ID_MEMBERS = 11, FILES = 12, FILES_ID = 13, ALBUMART = 14, ALBUMART_ID = 15,
            FS_ID = 16, INTERNAL_AUDIO = 17, INTERNAL_AUDIO_ID = 18;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String e = "external/";
        MATCHER.addURI(AUTHORITY, e + "audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, e + "audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, e + "audio/media/#/genres", AUDIO_ID_GENRES);
        MATCHER.addURI(AUTHORITY, e + "audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, e + "audio/albums/#", ALBUMS_ID);
        MATCHER.addURI(AUTHORITY, e + "audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, e + "audio/artists/#", ARTISTS_ID);
        MATCHER.addURI(AUTHORITY, e + "audio/artists/#/albums", ARTISTS_ID_ALBUMS);
        MATCHER.addURI(AUTHORITY, e + "audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, e + "audio/genres/#", GENRES_ID);
        MATCHER.addURI(AUTHORITY, e + "audio/genres/#/members", GENRES_ID_MEMBERS);
        MATCHER.addURI(AUTHORITY, e + "file", FILES);
        MATCHER.addURI(AUTHORITY, e + "file/#", FILES_ID);
        MATCHER.addURI(AUTHORITY, e + "audio/albumart", ALBUMART);
        MATCHER.addURI(AUTHORITY, e + "audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI(AUTHORITY, e + "fs_id", FS_ID);
        MATCHER.addURI(AUTHORITY, "internal/audio/media", INTERNAL_AUDIO);
        MATCHER.addURI(AUTHORITY, "internal/audio/media/#", INTERNAL_AUDIO_ID);
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " _size INTEGER, title TEXT, title_key TEXT, artist_id INTEGER, album_id INTEGER,"
                    + " album_artist TEXT, duration INTEGER, track INTEGER, year INTEGER, composer TEXT,"
                    + " is_music INTEGER NOT NULL DEFAULT 0, is_podcast INTEGER NOT NULL DEFAULT 0,"
                    + " is_ringtone INTEGER NOT NULL DEFAULT 0, is_alarm INTEGER NOT NULL DEFAULT 0,"
                    + " is_notification INTEGER NOT NULL DEFAULT 0, bookmark INTEGER, mime_type TEXT,"
                    + " media_type INTEGER NOT NULL DEFAULT 0, date_added INTEGER, date_modified INTEGER,"
                    + " bucket_display_name TEXT)",
            "CREATE TABLE artists (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT NOT NULL UNIQUE, artist_key TEXT)",
            "CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT NOT NULL UNIQUE, album_key TEXT)",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)",
            "CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER NOT NULL,"
                    + " genre_id INTEGER NOT NULL, UNIQUE (audio_id, genre_id))",
            "CREATE TABLE volume (fsid INTEGER)",
            "INSERT INTO volume (fsid) VALUES (1)",
            "CREATE VIEW audio AS SELECT f.*, ar.artist AS artist, ar.artist_key AS artist_key,"
                    + " al.album AS album, al.album_key AS album_key FROM files f"
                    + " LEFT JOIN artists ar ON ar.artist_id = f.artist_id"
                    + " LEFT JOIN albums al ON al.album_id = f.album_id WHERE f.media_type = 2",
            "CREATE VIEW album_info AS SELECT a.album_id AS _id, a.album_id AS album_id, a.album AS album,"
                    + " a.album_key AS album_key, a.artist AS artist, a.artist_id AS artist_id,"
                    + " a.artist_key AS artist_key, COUNT(*) AS numsongs, MIN(a.year) AS minyear,"
                    + " MAX(a.year) AS maxyear, art._data AS album_art FROM audio a"
                    + " LEFT JOIN album_art art ON art.album_id = a.album_id"
                    + " WHERE a.is_music = 1 GROUP BY a.album_id",
            "CREATE VIEW artist_info AS SELECT artist_id AS _id, artist_id, artist, artist_key,"
                    + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                    + " FROM audio WHERE is_music = 1 GROUP BY artist_id",
            "CREATE VIEW genre_members AS SELECT a.*, m.audio_id AS audio_id, m.genre_id AS genre_id"
                    + " FROM audio_genres_map m JOIN audio a ON a._id = m.audio_id",
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // name null: an in-memory database, one per provider instance
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** {read table or view, write table (null: read-only), fixed WHERE term, column set on insert, its value}. */
    private static String[] target(Uri uri) {
        int match = MATCHER.match(uri);
        String id = match == AUDIO_ID_GENRES || match == ARTISTS_ID_ALBUMS || match == GENRES_ID_MEMBERS
                ? uri.getPathSegments().get(3) : uri.getLastPathSegment();
        switch (match) {
            case AUDIO: return new String[]{"audio", "files", "media_type=2", "media_type", "2"};
            case AUDIO_ID: return new String[]{"audio", "files", "media_type=2 AND _id=" + id, "media_type", "2"};
            case INTERNAL_AUDIO: case INTERNAL_AUDIO_ID: return new String[]{"audio", null, "0", null, null};
            case AUDIO_ID_GENRES:
                return new String[]{"audio_genres", null,
                        "_id IN (SELECT genre_id FROM audio_genres_map WHERE audio_id=" + id + ")", null, null};
            case ALBUMS: return new String[]{"album_info", null, null, null, null};
            case ALBUMS_ID: return new String[]{"album_info", null, "_id=" + id, null, null};
            case ARTISTS: return new String[]{"artist_info", null, null, null, null};
            case ARTISTS_ID: return new String[]{"artist_info", null, "_id=" + id, null, null};
            case ARTISTS_ID_ALBUMS:
                return new String[]{"album_info", null,
                        "_id IN (SELECT album_id FROM audio WHERE artist_id=" + id + ")", null, null};
            case GENRES: return new String[]{"audio_genres", "audio_genres", null, null, null};
            case GENRES_ID: return new String[]{"audio_genres", "audio_genres", "_id=" + id, null, null};
            case GENRES_ID_MEMBERS:
                return new String[]{"genre_members", "audio_genres_map", "genre_id=" + id, "genre_id", id};
            case FILES: return new String[]{"files", "files", null, null, null};
            case FILES_ID: return new String[]{"files", "files", "_id=" + id, null, null};
            case ALBUMART: return new String[]{"album_art", "album_art", null, null, null};
            case ALBUMART_ID: return new String[]{"album_art", "album_art", "album_id=" + id, "album_id", id};
            case FS_ID: return new String[]{"volume", null, null, null, null};
            default: throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /** The target of a URI that takes writes; read-only ones throw. */
    private static String[] writeTarget(Uri uri) {
        String[] t = target(uri);
        if (t[1] == null) {
            throw new UnsupportedOperationException("Read-only URI: " + uri);
        }
        return t;
    }

    private static SQLiteQueryBuilder builder(String table, String where) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        if (where != null) {
            qb.appendWhere(where);
        }
        return qb;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] t = target(uri);
        Cursor c = builder(t[0], t[2]).query(helper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        if (getContext() != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = writeTarget(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (t[3] != null) {
            v.put(t[3], t[4]);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if ("files".equals(t[1])) {
            File file = v.getAsString("_data") == null ? null : new File(v.getAsString("_data"));
            putIfAbsent(v, "_display_name", file == null ? null : file.getName());
            putIfAbsent(v, "bucket_display_name", file == null || file.getParentFile() == null ? null
                    : file.getParentFile().getName());
            putIfAbsent(v, "date_added", String.valueOf(System.currentTimeMillis() / 1000));
            if ("audio".equals(t[0])) {
                putIfAbsent(v, "is_music", "1");
                putIfAbsent(v, "artist", MediaStore.UNKNOWN_STRING);
                putIfAbsent(v, "album", MediaStore.UNKNOWN_STRING);
            }
            resolveNames(db, v);
        }
        // album art: one row per album, a new insert replaces the old path
        long id = db.insertWithOnConflict(t[1], null, v, "album_art".equals(t[1])
                ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = writeTarget(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        if ("files".equals(t[1])) {
            resolveNames(db, v);
        }
        int count = builder(t[1], t[2]).update(db, v, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = writeTarget(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = builder(t[1], t[2]).delete(db, selection, selectionArgs);
        // as the platform does: genre links of removed tracks and of removed genres go too
        db.execSQL("DELETE FROM audio_genres_map WHERE audio_id NOT IN (SELECT _id FROM files)"
                + " OR genre_id NOT IN (SELECT _id FROM audio_genres)");
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ALBUMART_ID: return "image/jpeg";
            case AUDIO_ID: case INTERNAL_AUDIO_ID: case FILES_ID: return "vnd.android.cursor.item/audio";
            case AUDIO: case INTERNAL_AUDIO: case GENRES_ID_MEMBERS: return "vnd.android.cursor.dir/audio";
            case ALBUMS_ID: case ARTISTS_ID: case GENRES_ID: return "vnd.android.cursor.item/" + uri.getPathSegments().get(2);
            case ALBUMS: case ARTISTS: case GENRES: return "vnd.android.cursor.dir/" + uri.getPathSegments().get(2);
            default: return null;
        }
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    /** albumart/# opens the album's art file; audio/media/# and file/# open the media file. Read-only. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        String sql = match == ALBUMART_ID ? "SELECT _data FROM album_art WHERE album_id=?"
                : match == AUDIO_ID || match == FILES_ID ? "SELECT _data FROM files WHERE _id=?" : null;
        if (sql == null) {
            throw new FileNotFoundException("No files supported at " + uri);
        }
        String path = DatabaseUtils.stringForQuery(helper.getReadableDatabase(),
                "SELECT (" + sql + ")", new String[]{uri.getLastPathSegment()});
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No file for " + uri + (path == null ? "" : ": " + path));
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Inserts a music track, assigning album_id and artist_id by name; returns its _id. */
    public long addTrack(String title, String artist, String album, int trackNumber, int year,
                         long durationMs, String path) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.TRACK, trackNumber);
        v.put(MediaStore.Audio.Media.YEAR, year);
        v.put(MediaStore.Audio.Media.DURATION, durationMs);
        v.put(MediaStore.Audio.Media.DATA, path);
        v.put(MediaStore.Audio.Media.MIME_TYPE, mimeTypeOf(path));
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        v.put(MediaStore.Audio.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        v.put(MediaStore.Audio.Media.SIZE, path == null ? 0 : new File(path).length());
        return ContentUris.parseId(insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
    }

    /** Creates a genre (or reuses one with this name) holding these tracks; returns the genre _id. */
    public long addGenre(String name, long... audioIds) {
        long genreId = DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                "SELECT IFNULL((SELECT _id FROM audio_genres WHERE name=?), -1)", new String[]{name});
        if (genreId < 0) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Genres.NAME, name);
            genreId = ContentUris.parseId(insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, v));
        }
        for (long audioId : audioIds) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Genres.Members.AUDIO_ID, audioId);
            insert(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), v);
        }
        return genreId;
    }

    /** Stores (or replaces) the album art file of an album, as an insert on audio/albumart does. */
    public void setAlbumArt(long albumId, String path) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.AudioColumns.ALBUM_ID, albumId);
        v.put(MediaStore.MediaColumns.DATA, path);
        insert(ALBUM_ART_URI, v);
    }

    /** Replaces artist / album names by their ids (created on first use) and keeps the sort keys. */
    private static void resolveNames(SQLiteDatabase db, ContentValues v) {
        if (v.containsKey("artist")) {
            v.put("artist_id", idFor(db, "artists", "artist", v.getAsString("artist")));
            v.remove("artist");
        }
        // Albums are matched by name alone, so two artists' albums with the same title share one
        // album_id here. The platform provider keeps such albums apart.
        if (v.containsKey("album")) {
            v.put("album_id", idFor(db, "albums", "album", v.getAsString("album")));
            v.remove("album");
        }
        if (v.containsKey("title")) {
            v.put("title_key", keyFor(v.getAsString("title")));
        }
    }

    private static long idFor(SQLiteDatabase db, String table, String column, String name) {
        if (name == null) {
            name = MediaStore.UNKNOWN_STRING;
        }
        long id = DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT " + column + "_id FROM " + table
                + " WHERE " + column + "=?), -1)", new String[]{name});
        if (id >= 0) {
            return id;
        }
        ContentValues v = new ContentValues();
        v.put(column, name);
        v.put(column + "_key", keyFor(name));
        return db.insertOrThrow(table, null, v);
    }

    /** A sort key in the manner of MediaStore.Audio.keyFor: case-folded, leading article dropped. */
    static String keyFor(String name) {
        if (name == null) {
            return null;
        }
        if (name.equals(MediaStore.UNKNOWN_STRING)) {
            return "\001";
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (String article : new String[]{"the ", "an ", "a "}) {
            if (key.startsWith(article)) {
                key = key.substring(article.length()).trim();
                break;
            }
        }
        return key.replaceAll("^[\\[\\]()\"'.,?!]+|[\\[\\]()\"'.,?!]+$", "");
    }

    private static String mimeTypeOf(String path) {
        String ext = path == null || path.lastIndexOf('.') < 0 ? ""
                : path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "wav": return "audio/x-wav";
            default: return "audio/" + (ext.isEmpty() ? "mpeg" : ext);
        }
    }

    private static void putIfAbsent(ContentValues v, String key, String value) {
        if (!v.containsKey(key) && value != null) {
            v.put(key, value);
        }
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
