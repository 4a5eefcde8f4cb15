/*
 * Shows every library song as a checkable row and adds the ticked, not yet held song paths to the
 * playlist passed in the intent. One background load fills songs and, when markExisting is set,
 * existing, and both are applied together on the main thread. The click listener, the adapter and
 * addCheckedSongs all share the songs, existing and checked collections, matched by path. The
 * insert also runs off the main thread, and the activity finishes only after it succeeds.
 */
package planet.music.reader.pro.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import musicplayer.musicapps.music.mp3player.data.MusicRepository;
import musicplayer.musicapps.music.mp3player.data.Playlist;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import planet.music.reader.pro.player.R;

/**
 * Lists the library's songs with a check box each; Done adds the checked ones to the playlist.
 * With markExisting, the songs the playlist holds already are shown checked and cannot be changed.
 */
public class SetNewPlaylistActivity extends AppCompatActivity {

    /**
     * Keys shared by start, onCreate and loadSongs; the playlist travels as a Serializable extra.
     */
    private static final String EXTRA_PLAYLIST = "extra_playlist";
    private static final String EXTRA_MARK_EXISTING = "extra_mark_existing";

    /**
     * Holds the load and insert subscriptions so onDestroy can drop their callbacks once the
     * activity is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Row order of the ListView: a click position is an index into this list.
     */
    private final List<PlaylistSong> songs = new ArrayList<>();
    /**
     * Paths the playlist already holds; stays empty unless markExisting was passed.
     */
    private final Set<String> existing = new HashSet<>();
    /**
     * Paths ticked by the user; because it is keyed by path, two rows with the same path tick and
     * untick together.
     */
    private final Set<String> checked = new HashSet<>();
    /**
     * Reads the three collections above directly, so every change to them must be followed by
     * notifyDataSetChanged.
     */
    private final SongCheckAdapter adapter = new SongCheckAdapter();
    private Playlist playlist;

    public static void start(Activity activity, Playlist playlist, boolean markExisting) {
        Intent intent = new Intent(activity, SetNewPlaylistActivity.class)
                .putExtra(EXTRA_PLAYLIST, playlist)
                .putExtra(EXTRA_MARK_EXISTING, markExisting);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a playlist there is nothing to add to, so the activity closes before inflating
        // any view.
        playlist = (Playlist) getIntent().getSerializableExtra(EXTRA_PLAYLIST);
        if (playlist == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_set_new_playlist);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_songs);
        getSupportActionBar().setSubtitle(playlist.name.equals(getString(R.string.my_favourite_title))
                ? getString(R.string.my_favourite) : playlist.name);

        ListView listView = findViewById(R.id.lv_songs);
        listView.setAdapter(adapter);
        // Set.remove returns false when the path was absent, so this one call toggles: a ticked
        // path is removed, an unticked one is added. Rows the adapter reports as disabled get no
        // clicks, so existing paths never reach this listener.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String path = songs.get(position).path;
            if (!checked.remove(path)) {
                checked.add(path);
            }
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.btn_done).setOnClickListener(v -> addCheckedSongs());
        // Called after the adapter is attached, so the result callback's notifyDataSetChanged
        // reaches a list that is already showing.
        loadSongs();
    }

    private void loadSongs() {
        boolean markExisting = getIntent().getBooleanExtra(EXTRA_MARK_EXISTING, false);
        // The map runs on the io scheduler as well, so FavouriteQuery.getPaths stays off the main
        // thread, and the Pair keeps songs and existing applied in one callback.
        disposables.add(MusicRepository.getInstance().getSongs(song -> true)
                .map(all -> Pair.create(all, markExisting
                        ? FavouriteQuery.getPaths(playlist.id) : Collections.<String>emptyList()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    // The lists are replaced, not appended, so a repeated emission cannot
                    // duplicate rows; checked is kept, so ticks survive a reload.
                    songs.clear();
                    songs.addAll(pair.first);
                    existing.clear();
                    existing.addAll(pair.second);
                    adapter.notifyDataSetChanged();
                    // Decided only after the load; on error, only the stack trace is printed and
                    // this line is not reached.
                    findViewById(R.id.tv_empty).setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
                }, Throwable::printStackTrace));
    }

    /**
     * Walks songs in list order, so paths are added in library order, not tick order. Example:
     * songs A, B, C with existing {B} and checked {C, A} gives [A, C].
     */
    private void addCheckedSongs() {
        List<String> paths = new ArrayList<>();
        for (PlaylistSong song : songs) {
            if (checked.contains(song.path) && !existing.contains(song.path)) {
                paths.add(song.path);
            }
        }
        // With nothing new to add, the activity closes with no database call and no notice.
        if (paths.isEmpty()) {
            finish();
            return;
        }
        // The count returned by addToPlaylist is what showAddedToPlaylist reports; on failure the
        // trace is printed and the screen stays open.
        disposables.add(Single.fromCallable(() -> FavouriteQuery.addToPlaylist(playlist.id, paths))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    AlbumArtUris.showAddedToPlaylist(getApplicationContext(), count);
                    finish();
                }, Throwable::printStackTrace));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending load and insert so their callbacks never run findViewById or finish
        // on a destroyed activity.
        disposables.clear();
        super.onDestroy();
    }

    private class SongCheckAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public PlaylistSong getItem(int position) {
            return songs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return songs.get(position).id;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows for songs the playlist already holds are disabled, which is what stops ListView
            // from delivering their clicks.
            return !existing.contains(songs.get(position).path);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is rebound in full below, so it carries no state from the song it
            // showed before.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_check, parent, false);
            PlaylistSong song = songs.get(position);
            boolean inPlaylist = existing.contains(song.path);
            CheckBox checkBox = view.findViewById(R.id.cb_song);
            // A held song is always shown ticked, whether or not its path is in checked.
            checkBox.setChecked(inPlaylist || checked.contains(song.path));
            checkBox.setEnabled(!inPlaylist);
            ((TextView) view.findViewById(R.id.tv_song_title)).setText(song.title);
            ((TextView) view.findViewById(R.id.tv_song_artist)).setText(song.artistName);
            return view;
        }
    }
}
