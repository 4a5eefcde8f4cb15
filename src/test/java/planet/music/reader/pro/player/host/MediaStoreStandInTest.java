package planet.music.reader.pro.player.host;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the provider alone, not the app
public class MediaStoreStandInTest {

    @Test
    public void answersTheQueriesTheAppMakes() throws Exception {
        MediaStoreStandIn store = MediaStoreHost.install();
        long a = store.addTrack("Song A", "Artist", "Album", 2, 2001, 180000, "/music/Album/a.mp3");
        long b = store.addTrack("Song B", "Artist", "Album", 1, 2003, 200000, "/music/Album/b.ape");
        store.addTrack("Other", "<unknown>", "Misc", 1, 0, 1000, "/music/Misc/c.mp3");
        store.addGenre("Rock", a);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media.ALBUM + "=?", new String[]{"Album"}, MediaStore.Audio.Media.TRACK);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(b, c.getLong(0));
        long albumId = c.getLong(1);
        c.close();

        c = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"album", "artist", "maxyear", "numsongs"}, "_id=" + albumId, null, null);
        c.moveToFirst();
        assertEquals("Artist 2003 2", c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3));
        c.close();

        // MusicService's spliced "group by" selection on the files table
        c = resolver.query(MediaStore.Files.getContentUri("external"), new String[]{"bucket_display_name"},
                "_data like ? and media_type != ?) group by (?", new String[]{"%.ape", "0", "bucket_display_name"}, null);
        c.moveToFirst();
        assertEquals("Album", c.getString(0));
        c.close();

        c = resolver.query(MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) a),
                new String[]{"name"}, null, null, null);
        c.moveToFirst();
        assertEquals("Rock", c.getString(0));
        c.close();

        c = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{"artist", "number_of_tracks"}, null, null, "artist_key");
        assertEquals(2, c.getCount());
        c.close();

        File art = File.createTempFile("art", ".png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            out.write(new byte[]{1, 2, 3});
        }
        store.setAlbumArt(albumId, art.getPath());
        try (InputStream in = resolver.openInputStream(
                ContentUris.withAppendedId(MediaStoreStandIn.ALBUM_ART_URI, albumId))) {
            assertEquals(3, in.read(new byte[8]));
        }
        store.shutdown();
    }
}
