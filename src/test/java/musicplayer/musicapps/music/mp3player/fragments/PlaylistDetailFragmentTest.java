/*
 * Robolectric tests of the playlist screen, driven the way a user drives it. The static reset
 * empties the stored lists and the play history, and FavouriteQueryTest reuses it. setUp installs
 * the test library and starts its service before any activity exists, so each test can seed lists
 * or plays before it calls launch. open, toolbarMenu, titles and dragFirstOntoThird all work
 * through the activity that launch sets, so launch must run before any of them. The tests check
 * row order, the play queue, reordering, the add-songs picker, and which lists can be deleted or
 * cleared.
 */
package musicplayer.musicapps.music.mp3player.fragments;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.data.Playlist;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.provider.AlbumStore;
import musicplayer.musicapps.music.mp3player.provider.ArtistStore;
import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.MusicUtils;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.TestLibrary;
import planet.music.reader.pro.player.activities.MainActivity;
import planet.music.reader.pro.player.activities.SetNewPlaylistActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists opened from MainActivity's options menu. The screen is tall enough to show every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlaylistDetailFragmentTest {

    /**
     * Installed fresh for each test: in these assertions, index 0 to 3 shows as Blue Hour, Harbour
     * Lights, Static and Zephyr, and ids[i] and path(i) refer to the same song.
     */
    private TestLibrary library;
    /**
     * Kept so the add-songs step can pause MainActivity while the picker runs and resume it
     * afterwards.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Null until launch runs.
     */
    private MainActivity activity;

    /** The app's database outlives a test in Robolectric's sandbox: start each test with no lists and no plays. */
    public static void clearPlaylistsAndPlays() {
        // blockingFirst waits for the first snapshot of the stored lists, and each list in it is
        // deleted in turn.
        for (Playlist playlist : FavouriteQuery.getPlaylists().blockingFirst()) {
            FavouriteQuery.deletePlaylist(playlist);
        }
        // Recently played and top tracks are reset as well, so the automatic lists show only the
        // plays that a test records itself.
        MusicUtils.clearRecentlyPlayed(RuntimeEnvironment.getApplication());
        MusicUtils.clearTopTracks(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() {
        clearPlaylistsAndPlays();
        // The activity is not built here: each test seeds its data first and then calls launch, so
        // the first menu already holds that data.
        library = TestLibrary.install();
        library.startService();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs queued work so the activity's content is loaded before anything is read.
        TestLibrary.idle();
    }

    private Menu toolbarMenu(int toolbarId) {
        // Rebuilding the menu and idling makes item visibility and titles match the fragment now
        // showing, which differs from one list to another.
        activity.invalidateOptionsMenu();
        TestLibrary.idle();
        // R.id.main_toolbar is the activity's own bar, and R.id.toolbar is the bar the playlist
        // screen uses.
        return ((Toolbar) activity.findViewById(toolbarId)).getMenu();
    }

    /** Picks the playlist from the options menu as the user does, and returns the screen it opens. */
    private PlaylistDetailFragment open(String title) {
        // The playlists are the submenu of the main toolbar's first item.
        Menu playlists = toolbarMenu(R.id.main_toolbar).getItem(0).getSubMenu();
        for (int i = 0; i < playlists.size(); i++) {
            // Items are matched by title text. If none matches, nothing is clicked and the method
            // returns whatever fragment the container already holds.
            if (title.equals(playlists.getItem(i).getTitle().toString())) {
                playlists.performIdentifierAction(playlists.getItem(i).getItemId(), 0);
            }
        }
        TestLibrary.idle();
        return (PlaylistDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static List<String> titles(PlaylistDetailFragment fragment) {
        // Only rows that are laid out are children, which is why the class asks for a tall screen.
        // An empty list gives an empty result.
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view_songs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    /** Drags the first row by its handle onto the third. */
    private static void dragFirstOntoThird(PlaylistDetailFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view_songs);
        View handle = list.getChildAt(0).findViewById(R.id.reorder);
        // The x coordinate is the handle's horizontal centre, and it stays the same for the whole
        // gesture.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // The drop point is the vertical middle of the third row.
        float to = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2f;
        // The finger goes down on the handle's centre: the row's top, plus the handle's top within
        // the row, plus half the handle's height.
        touch(list, MotionEvent.ACTION_DOWN, x, list.getChildAt(0).getTop() + handle.getTop() + handle.getHeight() / 2f);
        // A single move jumps straight to the target, and the finger lifts at the same point.
        touch(list, MotionEvent.ACTION_MOVE, x, to);
        touch(list, MotionEvent.ACTION_UP, x, to);
        TestLibrary.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes to the list directly, with its down time and event time both set to now
        // and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void storedListShowsPlaysReordersAddsSongsAndIsDeleted() {
        // The list is created and filled before launch, so the options menu offers it.
        long id = FavouriteQuery.createPlaylist("Road trip");
        FavouriteQuery.addToPlaylist(id, Arrays.asList(library.path(0), library.path(1), library.path(2)));
        launch();
        PlaylistDetailFragment fragment = open("Road trip");
        // Rows appear in the order the songs were stored.
        assertEquals(Arrays.asList("Blue Hour", "Harbour Lights", "Static"), titles(fragment));

        ViewGroup header = (ViewGroup) fragment.getView().findViewById(R.id.header_layout);
        // The header's first child starts playback of the list. The queue then holds the list's
        // ids in row order.
        header.getChildAt(0).performClick();
        TestLibrary.idle();
        assertArrayEquals(new long[]{library.ids[0], library.ids[1], library.ids[2]}, library.service.getQueueIds());

        // The drag turns A,B,C into B,C,A. Because the queue is this list, both the stored paths
        // and the queue follow the new order.
        dragFirstOntoThird(fragment);
        assertEquals(Arrays.asList("Harbour Lights", "Static", "Blue Hour"), titles(fragment));
        assertEquals(Arrays.asList(library.path(1), library.path(2), library.path(0)), FavouriteQuery.getPaths(id));
        assertArrayEquals(new long[]{library.ids[1], library.ids[2], library.ids[0]}, library.service.getQueueIds());

        // A queue that is not this list keeps its order.
        library.service.openQueue(new long[]{library.ids[3], library.ids[1], library.ids[2]}, 0, -1, AlbumArtUris.ShuffleSource.NA);
        // Now the queue is 3,1,2, not the list. The drag turns B,C,A into C,A,B, so the stored
        // paths become 2,0,1 while the queue stays as it was.
        dragFirstOntoThird(fragment);
        assertEquals(Arrays.asList(library.path(2), library.path(0), library.path(1)), FavouriteQuery.getPaths(id));
        assertArrayEquals(new long[]{library.ids[3], library.ids[1], library.ids[2]}, library.service.getQueueIds());

        // Add songs: the library with check boxes, then Done.
        header.getChildAt(0).findViewById(R.id.iv_add_songs).performClick();
        // The add icon starts SetNewPlaylistActivity. The captured intent is used to build the
        // picker by hand, because Robolectric does not launch started activities.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        SetNewPlaylistActivity picker = Robolectric.buildActivity(SetNewPlaylistActivity.class, intent).setup().get();
        TestLibrary.idle();
        ListView songs = picker.findViewById(R.id.lv_songs);
        for (int i = 0; i < songs.getCount(); i++) {
            // The row is found by path, not by position, and clicking it checks the song at
            // path(3).
            if (library.path(3).equals(((PlaylistSong) songs.getItemAtPosition(i)).path)) {
                songs.performItemClick(null, i, songs.getItemIdAtPosition(i));
            }
        }
        // Done saves the choice and finishes the picker.
        picker.findViewById(R.id.btn_done).performClick();
        TestLibrary.idle();
        assertTrue(picker.isFinishing());
        controller.resume();
        TestLibrary.idle();
        // After MainActivity resumes, the new song appears last and the earlier order is kept.
        assertEquals(Arrays.asList("Static", "Blue Hour", "Harbour Lights", "Zephyr"), titles(fragment));

        // Delete asks first.
        toolbarMenu(R.id.toolbar).performIdentifierAction(R.id.action_delete_playlist, 0);
        // Nothing is removed until the dialog's positive button is pressed.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestLibrary.idle();
        // The list's paths are gone, exactly one stored list remains, and the screen falls back to
        // ArtistsFragment.
        assertTrue(FavouriteQuery.getPaths(id).isEmpty());
        assertEquals(1, FavouriteQuery.getPlaylists().blockingFirst().size());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ArtistsFragment);
    }

    @Test
    public void automaticListsShowTheLibraryAndHistoryAndClear() {
        // Harbour Lights gets one recorded play and five counted plays, all before launch.
        AlbumStore.getInstance().recordPlayed(RuntimeEnvironment.getApplication(), library.ids[1]);
        for (int i = 0; i < 5; i++) {
            ArtistStore.getInstance().countPlay(RuntimeEnvironment.getApplication(), library.ids[1]);
        }
        launch();
        // Zephyr is then played through the player, after Harbour Lights.
        MusicPlayer.playAll(activity, new long[]{library.ids[3]}, 0, -1, AlbumArtUris.ShuffleSource.NA, false);
        TestLibrary.idle();

        PlaylistDetailFragment lastAdded = open("Last added");
        // Last added shows all four library songs.
        assertEquals(Arrays.asList("Blue Hour", "Harbour Lights", "Static", "Zephyr"), titles(lastAdded));
        Menu menu = toolbarMenu(R.id.toolbar);
        // For Last added, neither the clear item nor the delete item is visible.
        assertFalse(menu.findItem(R.id.action_clear_auto_playlist).isVisible());
        assertFalse(menu.findItem(R.id.action_delete_playlist).isVisible());
        // The emptied list is checked through the Playlist's own song stream rather than on
        // screen.
        MusicUtils.clearLastAdded(activity);
        assertTrue(new Playlist(Playlist.PlaylistType.LastAdded.id, "").getSongs().blockingFirst().isEmpty());
        // Popping back restores the previous screen before the next list is opened.
        activity.getSupportFragmentManager().popBackStack();
        TestLibrary.idle();

        // Each entry holds the menu title followed by the two rows expected, in order: newest play
        // first for Recently played, and Harbour Lights first for Top tracks.
        String[][] lists = {{"Recently played", "Zephyr", "Harbour Lights"}, {"Top tracks", "Harbour Lights", "Zephyr"}};
        for (String[] list : lists) {
            PlaylistDetailFragment fragment = open(list[0]);
            assertEquals(Arrays.asList(list[1], list[2]), titles(fragment));
            MenuItem clear = toolbarMenu(R.id.toolbar).findItem(R.id.action_clear_auto_playlist);
            // The clear item's title is "Clear " followed by the list's name.
            assertEquals("Clear " + list[0], clear.getTitle().toString());
            toolbarMenu(R.id.toolbar).performIdentifierAction(R.id.action_clear_auto_playlist, 0);
            TestLibrary.idle();
            // Reopening the list through the menu must show no rows.
            assertTrue(titles(open(list[0])).isEmpty());
            activity.getSupportFragmentManager().popBackStack();
            TestLibrary.idle();
        }
    }

    @Test
    public void favouritesCannotBeDeletedButClear() {
        // The favourites list's id comes from the app, not from a list this test creates.
        long favourites = FavouriteQuery.getFavouritesId(RuntimeEnvironment.getApplication());
        FavouriteQuery.addToPlaylist(favourites, Arrays.asList(library.path(3)));
        launch();
        PlaylistDetailFragment fragment = open("My favourite");
        assertEquals(Arrays.asList("Zephyr"), titles(fragment));
        Menu menu = toolbarMenu(R.id.toolbar);
        assertFalse(menu.findItem(R.id.action_delete_playlist).isVisible());
        assertEquals("Clear My favourite", menu.findItem(R.id.action_clear_auto_playlist).getTitle().toString());

        // Selecting the hidden delete item directly is still reported as handled, but it opens no
        // dialog and keeps the same favourites id.
        assertTrue(fragment.onOptionsItemSelected(menu.findItem(R.id.action_delete_playlist)));
        TestLibrary.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(favourites, FavouriteQuery.getFavouritesId(RuntimeEnvironment.getApplication()));

        // Clearing favourites is offered through the same item that clears the automatic lists.
        menu.performIdentifierAction(R.id.action_clear_auto_playlist, 0);
        // cleared in the background, then the screen closes: wait for both
        TestLibrary.idleUntil(() -> FavouriteQuery.getPaths(favourites).isEmpty() && activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof ArtistsFragment, 400);
        // Checked again after the wait, so the test fails here if the wait ended before both
        // conditions held.
        assertTrue(FavouriteQuery.getPaths(favourites).isEmpty());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ArtistsFragment);
    }
}
