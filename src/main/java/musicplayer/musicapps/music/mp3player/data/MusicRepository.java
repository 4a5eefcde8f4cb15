/*
 * Reads artists, albums and songs from the media store's external audio tables and turns each
 * cursor row into a model object. The three public getters wrap their query in
 * Observable.fromCallable: nothing is read until something subscribes, and each subscription
 * queries again on the subscribing thread. querySongs is the only place songs are read here.
 * Playlist and SongRepository call it with their own selections, and it keeps only rows flagged as
 * music.
 */
package musicplayer.musicapps.music.mp3player.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import musicplayer.musicapps.music.mp3player.model.Album;
import musicplayer.musicapps.music.mp3player.model.Artist;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.utils.BackupPrefs;
import planet.music.reader.pro.player.MusicApplication;

/**
 * Artists, albums and songs read from the media store.
 */
public final class MusicRepository {

    /**
     * Column order matters: querySongs reads the cursor by index, so index 0 is the id and index 9
     * the file path, in the order of the PlaylistSong constructor arguments.
     */
    private static final String[] SONG_COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA};

    private static MusicRepository instance;

    private MusicRepository() {
    }

    /**
     * Synchronized so threads calling at the same moment still share one lazily created instance.
     */
    public static synchronized MusicRepository getInstance() {
        if (instance == null) {
            instance = new MusicRepository();
        }
        return instance;
    }

    public Observable<List<Artist>> getArtists() {
        return Observable.fromCallable(() -> {
            Context context = MusicApplication.getContext();
            BackupPrefs prefs = BackupPrefs.getInstance(context);
            List<Artist> artists = new ArrayList<>();
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                    null, null, prefs.getArtistSortOrder() + (prefs.isArtistSortDescending() ? " DESC" : ""))) {
                // A null cursor gives an empty list; try-with-resources closes the cursor even if
                // reading a row throws, and skips a null one.
                while (cursor != null && cursor.moveToNext()) {
                    artists.add(new Artist(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
                }
            }
            return artists;
        });
    }

    public Observable<List<Album>> getAlbums() {
        return Observable.fromCallable(() -> {
            List<Album> albums = new ArrayList<>();
            try (Cursor cursor = MusicApplication.getContext().getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                            MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                            MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.FIRST_YEAR},
                    null, null, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER)) {
                while (cursor != null && cursor.moveToNext()) {
                    // Indices follow the projection: id, album name, artist, artist id, song
                    // count, first year.
                    albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getLong(3), cursor.getInt(4), cursor.getInt(5)));
                }
            }
            return albums;
        });
    }

    public Observable<List<PlaylistSong>> getSongs(Predicate<PlaylistSong> filter) {
        // The filter runs in memory over the full music list after the query, not in SQL.
        return Observable.fromCallable(() -> Stream.of(querySongs(MusicApplication.getContext(),
                null, null)).filter(filter).toList());
    }

    /** The music of the media store that matches the selection, in title order. */
    static List<PlaylistSong> querySongs(Context context, String selection, String[] args) {
        List<PlaylistSong> songs = new ArrayList<>();
        // Worked case: the selection _id=? becomes is_music=1 AND _id=?; with no selection, only
        // is_music=1 remains.
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1" + (selection == null ? "" : " AND " + selection);
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_COLUMNS, where, args, MediaStore.Audio.Media.DEFAULT_SORT_ORDER)) {
            while (cursor != null && cursor.moveToNext()) {
                // Indices follow SONG_COLUMNS: id, album id, artist id, title, artist, album,
                // duration, track, year, path.
                songs.add(new PlaylistSong(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6),
                        cursor.getInt(7), cursor.getInt(8), cursor.getString(9)));
            }
        }
        return songs;
    }
}
