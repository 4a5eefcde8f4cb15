/*
 * Drives MainActivity from the artists list to an artist screen and then to an album screen, over
 * TestLibrary's media store and a local Last.fm server. The server's address is written into the
 * default preferences before the service starts. Native graphics mode gives real bitmap drawing,
 * so palette and pixel checks work. idleUntil runs the main looper until a condition holds or 250
 * rounds pass, and every wait for asynchronous loads goes through it.
 */
package musicplayer.musicapps.music.mp3player.fragments;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import musicplayer.musicapps.music.mp3player.adapters.AlbumSongsAdapter;
import musicplayer.musicapps.music.mp3player.adapters.ArtistAdapter;
import musicplayer.musicapps.music.mp3player.lastfmapi.LastFmClient;
import musicplayer.musicapps.music.mp3player.utils.BackupPrefs;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.TestLibrary;
import planet.music.reader.pro.player.activities.MainActivity;
import planet.music.reader.pro.player.host.LastFmStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The artists list, the artist screen and the album screen, from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryScreensTest {

    /**
     * The colour served as Anna Vale's image; the palette and centre-pixel checks compare against
     * it.
     */
    private static final int ANNA_RGB = 0x00AAFF; // exact in RGB 565, as Glide decodes
    private final Application app = RuntimeEnvironment.getApplication();
    private TestLibrary library;
    private LastFmStandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        library = TestLibrary.install();
        // <unknown> is registered too, so the later placeholder check for that name does not
        // depend on the server lacking it.
        server = new LastFmStandInServer().addArtist("Anna Vale", ANNA_RGB).addArtist("<unknown>").start();
        // commit writes synchronously, and it runs before startService so the client reads the
        // server address.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LastFmClient.PREF_BASE_URL, server.baseUrl()).commit();
        library.startService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void artistsListFromMediaStoreWithSectionIndex() {
        ArtistsFragment fragment = (ArtistsFragment) launch();
        // One album and one song take the singular forms.
        assertEquals(Arrays.asList("Anna Vale", "2 albums · 3 songs", "Ben Okoro", "1 album · 1 song"),
                TestLibrary.texts(fragment.getView()));
        // The progress bar is hidden once the list has loaded.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.progressBar).getVisibility());
        ArtistAdapter adapter = (ArtistAdapter) list(fragment).getAdapter();
        assertEquals("A", adapter.getSectionName(0));
        assertEquals("B", adapter.getSectionName(1));
    }

    @Test
    public void artistsInTheChosenOrderWithIndexOnlyByNameAscending() {
        // An artist whose name starts with a digit gets the "#" section and sorts first, pushing
        // Anna Vale to index 1.
        library.store.addTrack("Intro", "10 Years", "Debut", 1, 2001, 60000, "/sdcard/Music/Intro.mp3");
        ArtistAdapter adapter = (ArtistAdapter) list(launch()).getAdapter();
        assertEquals("#", adapter.getSectionName(0));
        assertEquals("Anna Vale", adapter.getArtists().get(1).name);

        // The activity is finished before the preference changes, so the next launch reads the
        // descending flag.
        activity.finish();
        app.getSharedPreferences("backup_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("artist_sort_descending", true).commit();
        adapter = (ArtistAdapter) list(launch()).getAdapter();
        assertEquals(Arrays.asList("Ben Okoro", "Anna Vale", "10 Years"),
                Arrays.asList(adapter.getArtists().get(0).name, adapter.getArtists().get(1).name,
                        adapter.getArtists().get(2).name));
        // The section index is blank in any order other than name ascending.
        assertEquals("", adapter.getSectionName(0));
    }

    @Test
    public void artistOpensWithLastFmImageColourAlbumsAndSongs() {
        // Position 0 is Anna Vale, the artist the server has a coloured image for.
        ArtistDetailFragment fragment = openArtist(0);
        assertEquals("Anna Vale", fragment.collapsingToolbar.getTitle().toString());
        // both loads done: the palette's and Glide's into the view
        idleUntil(() -> fragment.paletteColor != -1 && fragment.artistArt.getTag() instanceof Request
                && ((Request) fragment.artistArt.getTag()).isComplete());
        // The expected colour comes from Palette itself, since Palette need not return the input
        // colour exactly.
        assertEquals(paletteOf(ANNA_RGB), fragment.paletteColor);
        centerPixel(fragment.artistArt); // starts Glide's cross-fade, over after 300 ms
        idle(20);
        // The drawn pixel is opaque and equals the served colour exactly.
        assertEquals(0xFF000000 | ANNA_RGB, centerPixel(fragment.artistArt));
        Fragment content = fragment.getChildFragmentManager().findFragmentById(R.id.container);
        // Waits for both of Anna Vale's albums and all three of her song rows.
        idleUntil(() -> ((ViewGroup) content.getView().findViewById(R.id.albums_container)).getChildCount() == 2
                && list(content).getChildCount() == 3);
        assertEquals(Arrays.asList("Night Roads", "2 songs", "Signals", "1 song"),
                TestLibrary.texts(content.getView().findViewById(R.id.albums_container)));
        List<String> songs = TestLibrary.texts(content.getView().findViewById(R.id.recyclerview));
        // containsAll, because the song order is not checked here.
        assertTrue(songs.toString(), songs.containsAll(Arrays.asList("Blue Hour", "Harbour Lights", "Static")));
    }

    @Test
    public void artistUnknownToServerOrUnknownArtistKeepsPlaceholder() {
        // Position 1 is Ben Okoro, whom the server does not list.
        ArtistDetailFragment fragment = openArtist(1);
        assertEquals("Ben Okoro", fragment.collapsingToolbar.getTitle().toString());
        // Waits for the info fetch to end, then idles 40 more rounds so that any late load would
        // have landed.
        idleUntil(() -> !fragment.fetchingInfo);
        idle(40);
        assertEquals(-1, fragment.paletteColor);
        assertFalse(fragment.artworkLoaded);
        assertEquals(R.drawable.ic_music_default_big, shadowOf(fragment.artistArt.getDrawable()).getCreatedFromResId());

        activity.finish();
        // The track with the unknown artist lists first, so position 0 opens that artist.
        library.store.addTrack("Untitled", MediaStore.UNKNOWN_STRING, "Tape", 1, 0, 60000, "/sdcard/Music/Untitled.mp3");
        ArtistDetailFragment unknown = openArtist(0);
        assertEquals(MediaStore.UNKNOWN_STRING, unknown.collapsingToolbar.getTitle().toString());
        // Already false right after opening: no info fetch was started for the unknown artist.
        assertFalse(unknown.fetchingInfo);
        idle(40);
        assertEquals(-1, unknown.paletteColor);
        assertEquals(R.drawable.ic_music_default_big, shadowOf(unknown.artistArt.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void albumOpensWithDetailsTrackOrderColourAndPlays() throws Exception {
        // A solid green cover is given to Night Roads so its palette colour can be checked.
        library.store.setAlbumArt(albumId("Night Roads"), cover(0x40C020));
        AlbumDetailFragment album = openAlbum();
        assertEquals("Night Roads", album.collapsingToolbar.getTitle().toString());
        assertEquals("Night Roads", album.albumTitle.getText().toString());
        // The details line is the artist, the song count and the year, joined by dashes.
        assertEquals("Anna Vale - 2 songs - 2019", album.albumDetails.getText().toString());
        // The default order is by track number: track 1 Harbour Lights, then track 2 Blue Hour.
        assertEquals(Arrays.asList("1", "Harbour Lights", "4:00", "2", "Blue Hour", "3:05"), TestLibrary.texts(album.recyclerView));
        idleUntil(() -> album.paletteColor != -1);
        assertEquals(paletteOf(0x40C020), album.paletteColor);

        View header = ((ViewGroup) album.getView().findViewById(R.id.header_layout)).getChildAt(0);
        header.performClick();
        // The queue is sorted below so the check ignores the order the songs were queued in.
        idleUntil(() -> library.service.getQueueIds().length == 2);
        long[] queue = library.service.getQueueIds();
        Arrays.sort(queue);
        assertEquals(Arrays.toString(new long[]{library.ids[0], library.ids[1]}), Arrays.toString(queue));

        // Replaces the queue with an unrelated song, so the fab must rebuild it to pass.
        library.service.openQueue(new long[]{library.ids[3]}, 0, -1,
                musicplayer.musicapps.music.mp3player.utils.AlbumArtUris.ShuffleSource.NA);
        album.fab.performClick();
        idleUntil(() -> library.service.getQueueIds().length == 2);
        queue = library.service.getQueueIds();
        Arrays.sort(queue);
        assertEquals(Arrays.toString(new long[]{library.ids[0], library.ids[1]}), Arrays.toString(queue));
    }

    @Test
    public void albumSortMenuOrdersTheSongsAndAzEnablesSectionIndex() {
        AlbumDetailFragment album = openAlbum();
        BackupPrefs prefs = BackupPrefs.getInstance(app);
        AlbumSongsAdapter shown = (AlbumSongsAdapter) album.recyclerView.getAdapter();
        // The list ends with A–Z again, which returns the order to its default and the index to
        // letters.
        int[] items = {R.id.menu_sort_by_az, R.id.menu_sort_by_za, R.id.menu_sort_by_year, R.id.menu_sort_by_duration,
                R.id.menu_sort_by_az};
        String[] orders = {"title_key", "title_key DESC", "year DESC", "duration DESC", "title_key"};
        // each choice puts the other song first; a year tie keeps title order
        String[] firstTitles = {"Blue Hour", "Harbour Lights", "Blue Hour", "Harbour Lights", "Blue Hour"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(album.toolbar.getMenu().performIdentifierAction(items[i], 0));
            assertEquals(orders[i], prefs.getAlbumSongSortOrder());
            String first = firstTitles[i];
            // Index 1 is the first title because index 0 is that row's track number.
            idleUntil(() -> first.equals(TestLibrary.texts(album.recyclerView).get(1)));
            assertEquals(first, TestLibrary.texts(album.recyclerView).get(1));
            // Only the title_key ascending order has a section index.
            assertEquals(orders[i].equals("title_key") ? "B" : "", shown.getSectionName(0));
        }

        // Going back and reopening shows that the chosen order persists: B before H, with track 2
        // listed first.
        activity.getSupportFragmentManager().popBackStack();
        idleUntil(() -> current() instanceof ArtistDetailFragment);
        AlbumDetailFragment reopened = openAlbum();
        AlbumSongsAdapter adapter = (AlbumSongsAdapter) reopened.recyclerView.getAdapter();
        assertEquals(Arrays.asList("B", "H"), Arrays.asList(adapter.getSectionName(0), adapter.getSectionName(1)));
        assertEquals(Arrays.asList("2", "Blue Hour", "3:05", "1", "Harbour Lights", "4:00"), TestLibrary.texts(reopened.recyclerView));
    }

    /**
     * Builds a fresh MainActivity and waits until the artists list has rows.
     */
    private Fragment launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> current() instanceof ArtistsFragment && list(current()).getChildCount() > 0);
        return current();
    }

    private ArtistDetailFragment openArtist(int position) {
        list(launch()).getChildAt(position).performClick();
        idleUntil(() -> current() instanceof ArtistDetailFragment);
        return (ArtistDetailFragment) current();
    }

    /** Night Roads, reached the app's way: its artist, then the album row. */
    private AlbumDetailFragment openAlbum() {
        // Reuses the artist screen when one is already showing, so the sort test can reopen the
        // album after popping back.
        if (activity == null || !(current() instanceof ArtistDetailFragment)) {
            openArtist(0);
        }
        Fragment content = current().getChildFragmentManager().findFragmentById(R.id.container);
        // Waits until the content fragment has its view and the album rows exist before tapping
        // the first one.
        idleUntil(() -> content.getView() != null
                && ((ViewGroup) content.getView().findViewById(R.id.albums_container)).getChildCount() > 0);
        ((ViewGroup) content.getView().findViewById(R.id.albums_container)).getChildAt(0).performClick();
        idleUntil(() -> current() instanceof AlbumDetailFragment
                && ((AlbumDetailFragment) current()).recyclerView.getChildCount() == 2);
        return (AlbumDetailFragment) current();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static RecyclerView list(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
    }

    private long albumId(String title) {
        // Looks up the album's id by title; the cursor must hold a row, since moveToFirst's result
        // is not checked.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID}, MediaStore.Audio.Albums.ALBUM + "=?",
                new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private String cover(int rgb) throws Exception {
        // A solid 64x64 bitmap saved to one cache file, which each call overwrites.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | rgb);
        File file = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The colour Palette takes from an image of this one colour. */
    private static int paletteOf(int rgb) {
        // The same single colour on an 8x8 bitmap gives the dominant swatch the app's palette is
        // compared with.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | rgb);
        return Palette.from(bitmap).generate().getDominantSwatch().getRgb();
    }

    private static int centerPixel(ImageView view) {
        // Returns 0 before the view has a drawable or has been laid out.
        if (view.getDrawable() == null || view.getWidth() == 0) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static void idle(int rounds) {
        // The condition never holds, so only the round limit ends this wait.
        TestLibrary.idleUntil(() -> false, rounds);
    }

    private static void idleUntil(BooleanSupplier done) {
        // 250 rounds is the cap shared by every wait in these tests.
        TestLibrary.idleUntil(done, 250);
    }
}
