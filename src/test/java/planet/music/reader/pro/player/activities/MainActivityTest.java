/*
 * Drives MainActivity under Robolectric against the TestLibrary's media store and its started
 * service. The first test denies storage, checks that the activity asks for it, and checks that a
 * refusal leaves the fragment container empty. It then grants the permission and waits until the
 * artist list shows rows. The second test opens an artist's detail from the list, presses the
 * detail toolbar's Up button, and checks that the artists list, the main toolbar, its action-bar
 * options and its playlists menu come back. Both tests wait in idleUntil so background loading
 * finishes before they assert.
 */
package planet.music.reader.pro.player.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import musicplayer.musicapps.music.mp3player.fragments.ArtistDetailFragment;
import musicplayer.musicapps.music.mp3player.fragments.ArtistsFragment;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.TestLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void asksForStorageAndShowsArtistsOnlyOnceGranted() {
        TestLibrary library = TestLibrary.install();
        // The denial must come before setup(), so the activity's first check finds no permission
        // and issues the request that is read back below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        library.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Exactly one permission, storage read, may be asked for; a request with more or other
        // permissions fails here.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The result is delivered by hand, reusing the request's own code and permission array, so
        // the activity sees its own request answered.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The supplier is never true, so the wait is not cut short by the condition and any
        // loading gets its chance to run before the empty container is asserted.
        idleUntil(() -> false);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));

        // The shadow application is granted the permission as well, so any later permission check
        // inside the activity agrees with the callback below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // This waits until the list view exists and has laid out at least one row; the test
        // expects exactly two rows once loading ends.
        idleUntil(() -> activity.findViewById(R.id.recyclerview) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildCount() > 0);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildCount());
    }

    @Test
    public void upFromArtistReturnsToArtistsAndMainToolbarWithPlaylists() {
        TestLibrary.install().startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView artists = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // The list view is looked up once, right after setup, and the lambda reads its child count
        // from that reference.
        idleUntil(() -> artists.getChildCount() > 0);
        // Tapping the first row pushes the detail fragment onto the back stack, which the next
        // wait detects as a count of one.
        artists.getChildAt(0).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(detail instanceof ArtistDetailFragment);
        // While the detail is shown, the main toolbar is hidden and the detail fragment's own
        // toolbar is used instead.
        assertEquals(View.GONE, activity.findViewById(R.id.main_toolbar).getVisibility());

        Toolbar detailToolbar = (Toolbar) detail.getView().findViewById(R.id.toolbar);
        // The Up button is found by type rather than by id, so every ImageButton child of the
        // detail toolbar is clicked.
        for (int i = 0; i < detailToolbar.getChildCount(); i++) {
            if (detailToolbar.getChildAt(i) instanceof ImageButton) {
                detailToolbar.getChildAt(i).performClick();
            }
        }
        idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // Once the back stack is empty, the same container must hold the ArtistsFragment again.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ArtistsFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_toolbar).getVisibility());
        // the main toolbar is the action bar again: no Up arrow, the playlists menu
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
        // Menu item 0 must be the playlists entry, and its submenu must hold at least three
        // entries.
        assertEquals(activity.getString(R.string.playlists), menu.getItem(0).getTitle().toString());
        assertTrue(menu.getItem(0).getSubMenu().size() >= 3);
    }

    /**
     * Waits for the condition through TestLibrary with 200 as its limit. It then advances the main
     * looper's clock by 100 ms, so posted and delayed UI work also runs before the caller asserts.
     */
    private static void idleUntil(BooleanSupplier done) {
        TestLibrary.idleUntil(done, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
