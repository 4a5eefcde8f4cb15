/*
 * Entry activity that shows the artists list once storage read permission is held, asking for it
 * when missing. Detail screens are shown with showFragment on the back stack. A back-stack
 * listener shows the main toolbar, and makes it the action bar again, only when the stack is
 * empty. The options menu is rebuilt each time it is prepared. menuPlaylists holds the fixed and
 * favourite playlists, and each one's menu item id is its index in that list.
 */
package planet.music.reader.pro.player.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import musicplayer.musicapps.music.mp3player.data.Playlist;
import musicplayer.musicapps.music.mp3player.fragments.ArtistsFragment;
import musicplayer.musicapps.music.mp3player.fragments.PlaylistDetailFragment;
import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import musicplayer.musicapps.music.mp3player.utils.PlaybackUtils;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.utils.PermissionUtils;

/**
 * The start: the artists list (once the storage permission is granted), with the playlists in the
 * options menu. Detail screens are pushed onto the back stack and set their own toolbars; the main
 * toolbar shows only under the artists list.
 */
public class MainActivity extends BaseActivity {

    /**
     * This request code is matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 1;
    private Toolbar toolbar;
    /**
     * The menu item id of each entry is its index here, so the list and the menu are rebuilt
     * together.
     */
    private final List<Playlist> menuPlaylists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // Detail screens install their own toolbars, so when the stack empties the main toolbar is
        // made the action bar again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            boolean artistsShown = getSupportFragmentManager().getBackStackEntryCount() == 0;
            toolbar.setVisibility(artistsShown ? View.VISIBLE : View.GONE);
            if (artistsShown) {
                setSupportActionBar(toolbar);
            }
        });
        // When the activity is recreated, the fragment manager restores the fragments itself. This
        // block then neither adds the list again nor repeats the permission request.
        if (savedInstanceState == null) {
            if (PermissionUtils.hasStoragePermission(this)) {
                showArtists();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            }
        }
        // The sender is read both for the creating intent and, through onNewIntent, for later
        // ones.
        recordSender(getIntent());
    }

    private void showArtists() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new ArtistsFragment())
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again rather than reading grantResults. If it was denied, the
        // container stays empty.
        if (requestCode == REQUEST_STORAGE && PermissionUtils.hasStoragePermission(this)) {
            showArtists();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        recordSender(intent);
    }

    private void recordSender(Intent intent) {
        String sender = intent.getStringExtra("Sender");
        if (sender != null) {
            PlaybackUtils.showStatus(this, sender, "open");
        }
    }

    /**
     * Adding to the back stack lets Back return to the list and makes the listener hide the main
     * toolbar.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While a detail screen is shown, this menu is left alone.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return super.onPrepareOptionsMenu(menu);
        }
        menu.clear();
        menuPlaylists.clear();
        // The three fixed playlists take ids 0, 1 and 2, and favourite playlists follow from id 3.
        menuPlaylists.add(new Playlist(Playlist.PlaylistType.LastAdded.id, getString(R.string.last_added)));
        menuPlaylists.add(new Playlist(Playlist.PlaylistType.RecentlyPlayed.id, getString(R.string.recently_played)));
        menuPlaylists.add(new Playlist(Playlist.PlaylistType.TopTracks.id, getString(R.string.top_tracks)));
        // blockingFirst holds the UI thread until the query emits its first list.
        menuPlaylists.addAll(FavouriteQuery.getPlaylists().blockingFirst());
        SubMenu playlists = menu.addSubMenu(R.string.playlists);
        for (int i = 0; i < menuPlaylists.size(); i++) {
            Playlist playlist = menuPlaylists.get(i);
            // The favourite playlist's stored name is swapped for its display string, and every
            // other name is shown as it is.
            playlists.add(Menu.NONE, i, i, playlist.name.equals(getString(R.string.my_favourite_title))
                    ? getString(R.string.my_favourite) : playlist.name);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        // The Playlists submenu item itself has id 0 (Menu.NONE), which would clash with index 0,
        // so items with submenus are skipped. For example, id 4 opens the second favourite
        // playlist.
        if (!item.hasSubMenu() && item.getItemId() >= 0 && item.getItemId() < menuPlaylists.size()) {
            showFragment(PlaylistDetailFragment.newInstance(menuPlaylists.get(item.getItemId()), false, null));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
