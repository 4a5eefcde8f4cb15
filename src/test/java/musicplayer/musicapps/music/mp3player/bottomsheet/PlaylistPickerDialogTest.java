/*
 * Tests PlaylistPickerDialog's list, its add flow and its create-new flow. Each test starts with
 * no playlists or plays, a TestLibrary installed with its service running, and a MainActivity.
 * show opens the picker for the given paths and idles until rows load. create taps the first row,
 * then fills in and confirms the CREATE_PLAYLIST dialog fragment that tap opened.
 */
package musicplayer.musicapps.music.mp3player.bottomsheet;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import musicplayer.musicapps.music.mp3player.data.Playlist;
import musicplayer.musicapps.music.mp3player.fragments.PlaylistDetailFragmentTest;
import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.TestLibrary;
import planet.music.reader.pro.player.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Add songs to a playlist from the picker, or to a new one through CreatePlaylistDialog. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPickerDialogTest {

    /**
     * Decoded with Base64 and written to cover.png as album art for the Road trip songs.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private TestLibrary library;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Clearing first keeps playlist positions and counts, such as playlists.get(3),
        // independent of earlier tests.
        PlaylistDetailFragmentTest.clearPlaylistsAndPlays();
        library = TestLibrary.install();
        library.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private PlaylistPickerDialog show(String... paths) {
        PlaylistPickerDialog dialog = new PlaylistPickerDialog.Builder(activity)
                .setTitle("Add to playlist").setSongPaths(Arrays.asList(paths)).show();
        // Playlist rows load asynchronously; idling lets them appear before the test reads them.
        TestLibrary.idle();
        return dialog;
    }

    private static LinearLayout rows(PlaylistPickerDialog dialog) {
        return (LinearLayout) dialog.findViewById(R.id.menu_container);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Hidden views give null, which is why the create row reads "Create new playlist|null".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The CreatePlaylistDialog the picker opened, with this name typed and Create pressed. */
    private void create(PlaylistPickerDialog picker, String name) {
        // Row 0 is always the Create new playlist entry.
        rows(picker).getChildAt(0).performClick();
        // Commits the dialog fragment's transaction so findFragmentByTag can find it.
        activity.getSupportFragmentManager().executePendingTransactions();
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CREATE_PLAYLIST")).getDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Lets the create and add work finish before the caller asserts.
        TestLibrary.idle();
    }

    @Test
    public void listsPlaylistsAddsToOneAndCreatesANewOne() throws Exception {
        long roadTrip = FavouriteQuery.createPlaylist("Road trip");
        // Road trip holds paths 0 and 1, so picking it for paths 0 and 3 must add only one.
        FavouriteQuery.addToPlaylist(roadTrip, Arrays.asList(library.path(0), library.path(1)));
        FavouriteQuery.createPlaylist("Empty");
        File art = new File(activity.getCacheDir(), "cover.png");
        Files.write(art.toPath(), Base64.getDecoder().decode(PNG));
        // Attaches the art to the album of Road trip's first song, which is what its row icon
        // shows.
        library.store.setAlbumArt(new Playlist(roadTrip, "").getSongs().blockingFirst().get(0).albumId, art.getPath());

        PlaylistPickerDialog picker = show(library.path(0), library.path(3));
        LinearLayout rows = rows(picker);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(text(rows.getChildAt(i), R.id.menu_item_title) + "|" + text(rows.getChildAt(i), R.id.menu_item_subtitle));
        }
        // Rows follow the create entry, then My favourite, which exists without being created,
        // then playlists in creation order.
        assertEquals(Arrays.asList("Create new playlist|null", "My favourite|0 songs", "Road trip|2 songs", "Empty|0 songs"), shown);
        ImageView cover = (ImageView) rows.getChildAt(2).findViewById(R.id.menu_item_icon);
        // Art loads asynchronously, so the loop idles up to ten times before giving up.
        for (int i = 0; i < 10 && !(cover.getDrawable() instanceof BitmapDrawable); i++) {
            TestLibrary.idle();
        }
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);
        // An empty list's art is "Unknown": its icon stays the placeholder.
        assertFalse(((ImageView) rows.getChildAt(3).findViewById(R.id.menu_item_icon)).getDrawable() instanceof BitmapDrawable);

        // Only the song the list does not hold yet is added, and counted.
        rows.getChildAt(2).performClick();
        TestLibrary.idle();
        assertEquals("1 song added to the playlist", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isShowing());
        // Path 0 was not added twice, and path 3 is appended after the existing entries.
        assertEquals(Arrays.asList(library.path(0), library.path(1), library.path(3)), FavouriteQuery.getPaths(roadTrip));

        picker = show(library.path(2), library.path(3));
        // The surrounding spaces are trimmed, so the playlist is stored as "Gym".
        create(picker, " Gym ");
        assertFalse(picker.isShowing());
        assertEquals("2 songs added to the playlist", ShadowToast.getTextOfLatestToast());
        List<Playlist> playlists = FavouriteQuery.getPlaylists().blockingFirst();
        // Index 3 follows My favourite, Road trip and Empty.
        assertEquals("Gym", playlists.get(3).name);
        assertEquals(Arrays.asList(library.path(2), library.path(3)), FavouriteQuery.getPaths(playlists.get(3).id));
    }

    @Test
    public void createRefusesAnEmptyOrTakenName() {
        FavouriteQuery.createPlaylist("Road trip");
        // A blank name is refused with a toast.
        create(show(library.path(3)), "   ");
        assertEquals("Enter a name for the playlist", ShadowToast.getTextOfLatestToast());
        create(show(library.path(3)), "Road trip");
        assertEquals("A playlist named \"Road trip\" already exists", ShadowToast.getTextOfLatestToast());
        // Two means My favourite plus Road trip: neither attempt created a playlist.
        assertEquals(2, FavouriteQuery.getPlaylists().blockingFirst().size());
    }
}
