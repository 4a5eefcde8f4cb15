/*
 * Shows one playlist's songs under a collapsing toolbar, built from the Playlist passed in the
 * arguments. After the view exists, the songs load on background schedulers, a diff against the
 * adapter's current list is computed on a single worker thread, and both are applied on the main
 * thread. Each applied non-empty list then reloads the header artwork from the first song's album
 * art, blurring it for the background. Only native lists get an add-songs button and drag
 * reordering, which is saved to storage and mirrored into the play queue. All Rx work goes into
 * one CompositeDisposable that is cleared when the view is destroyed.
 */
package musicplayer.musicapps.music.mp3player.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.adapters.SongsListAdapter;
import musicplayer.musicapps.music.mp3player.data.Playlist;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.model.ThemeUtils;
import musicplayer.musicapps.music.mp3player.diff.SongDiffCallback;
import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import musicplayer.musicapps.music.mp3player.tasks.BackgroundTasks;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;
import musicplayer.musicapps.music.mp3player.utils.BitmapHelper;
import musicplayer.musicapps.music.mp3player.utils.MusicUtils;
import musicplayer.musicapps.music.mp3player.utils.PlaybackUtils;
import musicplayer.musicapps.music.mp3player.utils.PrefUtils;
import musicplayer.musicapps.music.mp3player.utils.ThemeColorHelper;
import musicplayer.musicapps.music.mp3player.utils.WrapLinearLayoutManager;
import musicplayer.musicapps.music.mp3player.widgets.ReorderTouchHelper;

import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.activities.SetNewPlaylistActivity;

public class PlaylistDetailFragment extends BaseFragment {

    ImageView artView;
    ImageView smallArtView;
    Toolbar toolbar;
    AppBarLayout appBar;
    Playlist playlist;
    private SongsListAdapter adapter;
    private RecyclerView songsRecycler;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The transition name is stored only when transition is true, and onCreateView reads it under
     * the same flag, so the two must stay paired.
     */
    public static PlaylistDetailFragment newInstance(Playlist playlist, boolean transition, String transitionName) {
        PlaylistDetailFragment playlistDetailFragment = new PlaylistDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Extra_Playlist", playlist);
        bundle.putBoolean("transition", transition);
        if (transition) {
            bundle.putString("transition_name", transitionName);
        }
        playlistDetailFragment.setArguments(bundle);
        return playlistDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built through newInstance. Later lifecycle methods read playlist
        // and the arguments directly.
        if (getArguments() != null) {
            playlist = (Playlist) getArguments().getSerializable("Extra_Playlist");
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist_detail, container, false);
        artView = (ImageView) view.findViewById(R.id.playlist_art);
        smallArtView = (ImageView) view.findViewById(R.id.playlist_small_art);
        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        appBar = (AppBarLayout) view.findViewById(R.id.app_bar);
        songsRecycler = (RecyclerView) view.findViewById(R.id.recycler_view_songs);
        songsRecycler.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
        // Zero change and move durations make the notifyItemChanged and notifyItemMoved calls
        // below redraw rows at once, with no crossfade or slide.
        songsRecycler.getItemAnimator().setChangeDuration(0);
        songsRecycler.getItemAnimator().setMoveDuration(0);
        // This only applies on Lollipop and later, which is why the method carries the TargetApi
        // annotation.
        if (getArguments().getBoolean("transition")) {
            artView.setTransitionName(getArguments().getString("transition_name"));
        }
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start calls PlaybackUtils.record on an io thread, with the branch chosen by the
        // playlist's type; types not listed make no call. Completion does nothing, and errors are
        // only printed.
        disposables.add(Completable.fromAction(() -> {
            switch (Playlist.PlaylistType.fromId(playlist.id)) {
                case LastAdded:
                    PlaybackUtils.record(getActivity(), "");
                    break;
                case RecentlyPlayed:
                    PlaybackUtils.record(getActivity(), "");
                    break;
                case TopTracks:
                    PlaybackUtils.record(getActivity(), "");
                    break;
                case NativeList:
                    // Native lists are split by comparing the stored favourites id with this
                    // playlist's id.
                    if (FavouriteQuery.getFavouritesId(getActivity()) == playlist.id)
                        PlaybackUtils.record(getActivity(), "");
                    else
                        PlaybackUtils.record(getActivity(), "");
                    break;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                }, e -> e.printStackTrace()));
    }

    /**
     * These task handles are cancelled and nulled together in onDestroyView.
     */
    private AsyncTask layoutTask = null, pairTask = null,
            deleteTask = null, artworkTask = null, colorTask = null, clearTask = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing first stops pending song loads, blurs and artwork callbacks from touching views
        // being torn down. clear, unlike dispose, leaves the container usable if the view is
        // recreated.
        disposables.clear();
        songsRecycler.setAdapter(null);
        AlbumArtUris.cancelTask(layoutTask);
        AlbumArtUris.cancelTask(pairTask);
        AlbumArtUris.cancelTask(deleteTask);
        AlbumArtUris.cancelTask(artworkTask);
        AlbumArtUris.cancelTask(colorTask);
        AlbumArtUris.cancelTask(clearTask);
        layoutTask = null;
        pairTask = null;
        deleteTask = null;
        artworkTask = null;
        colorTask = null;
        clearTask = null;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters here. setupHeader needs getView, which is non-null only after onCreateView
        // returns. setupList creates the adapter that the subscription below uses.
        setupHeader();
        setupToolbar();
        setupList();

        // Every artwork change event rebinds all rows, so new album art shows without reloading
        // the songs.
        disposables.add(
                AlbumUtils.artworkChanges
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(event -> adapter.notifyItemRangeChanged(0, adapter.getItemCount()),
                                e -> e.printStackTrace()));
    }

    private void setupHeader() {
        Activity activity = getActivity();
        View shuffleHeader = LayoutInflater.from(activity)
                .inflate(R.layout.header_shuffle_songs, null);
        ImageView shuffleImage = (ImageView) shuffleHeader.findViewById(R.id.shuffle_image);
        // The shuffle icon is tinted only when the theme asks for tinted icons.
        if (ThemeUtils.shouldTintIcons(activity)) {
            shuffleImage.setColorFilter(ThemeUtils.getIconTintColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
        }
        String playlistTheme = PrefUtils.getThemeKey(activity);

        int textColor = Config.textColorPrimary(activity, playlistTheme);
        int textColorSecondary = Config.textColorSecondary(activity, playlistTheme);
        int iconColor = Config.iconColor(activity, playlistTheme);

        TextView tv_count = (TextView) shuffleHeader.findViewById(R.id.tv_count);
        TextView tv_title = (TextView) shuffleHeader.findViewById(R.id.tv_title);
        tv_count.setTextColor(textColorSecondary);
        tv_title.setTextColor(textColor);
        if (Playlist.PlaylistType.fromId(playlist.id) == Playlist.PlaylistType.NativeList) {
            ImageView iv_add_songs = (ImageView) shuffleHeader.findViewById(R.id.iv_add_songs);
            iv_add_songs.setVisibility(View.VISIBLE);
            iv_add_songs.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            iv_add_songs.setOnClickListener(view -> {
                // The isAdded guards skip clicks that arrive after the fragment is detached.
                if (!isAdded()) return;
                SetNewPlaylistActivity.start(activity, playlist, true);
            });

        }
        shuffleHeader.setOnClickListener(view -> {
            if (!isAdded()) return;
            // Song ids are read from the adapter at click time, so they reflect reorders and the
            // latest reload. The playback call runs as a background task.
            disposables.add(BackgroundTasks.run(() -> MusicPlayer.playAll(getActivity(), adapter.getSongIds(),
                    -1, -1, AlbumArtUris.ShuffleSource.NA, true)));
        });
        LinearLayout header_layout = (LinearLayout) getView().findViewById(R.id.header_layout);
        header_layout.addView(shuffleHeader);
    }

    /**
     * Runs on the main thread with the songs and a diff computed against the adapter's previous
     * list. It returns early when detached or when the adapter is missing.
     */
    private void applySongs(Pair<List<PlaylistSong>, DiffUtil.DiffResult> pair) {
        if (!isAdded()) return;
        if (pair == null || adapter == null) return;
        // The new list must be installed before dispatching. For example, if 3 songs become 4 with
        // one added at the end, the diff sends notifyItemInserted(3), and the adapter must already
        // report 4 items.
        adapter.setSongs(pair.first);
        pair.second.dispatchUpdatesTo(adapter);
        // Set the album art if there are songs
        if (adapter.getItemCount() > 0) {
            loadArtwork();
            adapter.notifyItemChanged(0);
        }
        // Recently played lists scroll back to the top after every update.
        if (Playlist.PlaylistType.fromId(playlist.id) == Playlist.PlaylistType.RecentlyPlayed)
            songsRecycler.scrollToPosition(0);
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    private void setupList() {
        // Only native lists are editable; the same flag is passed to the adapter and gates
        // reordering.
        boolean editable = Playlist.PlaylistType.fromId(playlist.id) == Playlist.PlaylistType.NativeList;
        // The adapter starts empty, so the first diff inserts every song.
        adapter = new SongsListAdapter(getActivity(), new ArrayList<>(), null, true, false, editable);
        adapter.setPlaylist(playlist);
        adapter.setShowHeader(false);
        songsRecycler.setAdapter(adapter);

        // Drag reordering only for native lists
        if (editable) {
            ReorderTouchHelper touchHelper = new ReorderTouchHelper();
            touchHelper.setDragHandleId(R.id.reorder);

            // Called after a drag with adapter positions. Negative or unchanged positions are
            // ignored.
            touchHelper.setOnItemMovedListener((start, end) -> {
                if (start < 0 || end < 0) return;
                if (start == end) return;
                Log.d("playlist", "onItemMoved " + start + "" + end);
                PlaylistSong song = adapter.getItem(start);
                // The ids are captured before the move, so the queue check compares against the
                // order that existed when the drag began.
                long[] listIds = adapter.getSongIds();
                // Move the song to its new position in the list
                adapter.removeItem(start);
                adapter.addItem(end, song);
                adapter.notifyItemMoved(start, end);
                // Storage is updated off the main thread. The queue is moved by the same positions
                // only if it held exactly this list in its pre-move order; any other queue is left
                // alone.
                disposables.add(BackgroundTasks.run(() -> {
                    FavouriteQuery.moveSong(playlist, start, end);
                    // the play queue follows only while it is this list, in this order
                    if (Arrays.equals(MusicPlayer.getQueue(), listIds)) {
                        MusicPlayer.moveQueueItem(start, end);
                    }
                }));
            });
            // The helper serves as decoration, touch listener and scroll listener, and it needs
            // all three registrations.
            songsRecycler.addItemDecoration(touchHelper);
            songsRecycler.addOnItemTouchListener(touchHelper);
            songsRecycler.addOnScrollListener(touchHelper.getScrollListener());
        }
        loadSongs();
        // The favourites list is matched by its stored name and shown under a separate display
        // title.
        if (playlist.name.equals(getString(R.string.my_favourite_title))) {
            collapsingToolbar.setTitle(getString(R.string.my_favourite));
        } else {
            collapsingToolbar.setTitle(playlist.name);
        }
        // The default artwork shows until the first song's art arrives.
        resetArtwork();
    }

    private void resetArtwork() {
        if (!isAdded()) return;
        artView.setImageResource(R.drawable.ic_music_default_big);
        smallArtView.setImageDrawable(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, the options menu callbacks below are never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_playlist_detail, menu);
    }

    /**
     * Item visibility depends on the playlist type. Favourites show clear and hide delete. Other
     * native lists show delete and hide clear. Auto lists hide delete and title clear with their
     * own name, and last-added also hides clear. Any exception, such as a missing menu item, is
     * only printed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            if (Playlist.PlaylistType.fromId(playlist.id) == Playlist.PlaylistType.NativeList) {
                if (playlist.name.equals(getString(R.string.my_favourite_title))) {
                    menu.findItem(R.id.action_delete_playlist).setVisible(false);
                    menu.findItem(R.id.action_clear_auto_playlist).setVisible(true);
                    menu.findItem(R.id.action_clear_auto_playlist)
                            .setTitle(getString(R.string.clear_playlist, getString(R.string.my_favourite)));
                } else {
                    menu.findItem(R.id.action_delete_playlist).setVisible(true);
                    menu.findItem(R.id.action_clear_auto_playlist).setVisible(false);
                }
            } else {
                if (Playlist.PlaylistType.fromId(playlist.id) == Playlist.PlaylistType.LastAdded)
                    menu.findItem(R.id.action_clear_auto_playlist).setVisible(false);
                menu.findItem(R.id.action_delete_playlist).setVisible(false);
                menu.findItem(R.id.action_clear_auto_playlist)
                        .setTitle(getString(R.string.clear_playlist, playlist.name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_playlist:
                // For favourites the tap is consumed without opening the delete dialog.
                if (!getString(R.string.my_favourite_title).equals(playlist.name))
                    showDeleteDialog();
                return true;
            case R.id.action_clear_auto_playlist:
                clearPlaylist();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is made transparent on every resume so the collapsing header shows through.
        // A paletteColor of -1 leaves the scrim and header colours unchanged.
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        if (paletteColor == -1)
            return;
        if (getActivity() == null) return;
        collapsingToolbar.setContentScrimColor(paletteColor);
        String playlistTheme = PrefUtils.getThemeKey(getActivity());
        ThemeColorHelper.applyHeaderColor(getActivity(), playlistTheme,
                paletteColor);
    }


    private void removePlaylist() {
        // The playlist is deleted on an io thread, and the screen is popped only after deletion
        // completes, back on the main thread.
        disposables.add(Completable.fromAction(() -> FavouriteQuery.deletePlaylist(playlist))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> getFragmentManager().popBackStack(),
                        e -> e.printStackTrace()));
    }

    private void showDeleteDialog() {
        try {
            // Dialog build or show failures, for example when the activity is gone, are caught and
            // printed.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.delete_playlist_title)
                    .content(getString(R.string.delete_playlist_message, playlist.name))
                    .positiveText(R.string.delete)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, which) -> removePlaylist())
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Auto lists are cleared on the calling thread before returning. Favourites are cleared in a
     * background task, and other native lists are not cleared at all. Either way the screen pops
     * immediately, without waiting for the background clear.
     */
    private void clearPlaylist() {
        switch (Playlist.PlaylistType.fromId(playlist.id)) {
            case LastAdded:
                MusicUtils.clearLastAdded(getActivity());
                break;
            case RecentlyPlayed:
                MusicUtils.clearRecentlyPlayed(getActivity());
                break;
            case TopTracks:
                MusicUtils.clearTopTracks(getActivity());
                break;
            case NativeList:
                if (getString(R.string.my_favourite_title).equals(playlist.name)) {
                    disposables.add(BackgroundTasks.run(() -> FavouriteQuery.clearFavourites(getActivity())));
                }
                break;
        }
        getFragmentManager().popBackStack();
    }

    private void setBlurredBackground(Bitmap bitmap) {
        // The blur runs on a new thread, and the resulting drawable replaces the large header art.
        disposables.add(io.reactivex.Single.fromCallable(() -> BitmapHelper.blur(bitmap, getActivity(), 4, 20))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(drawable -> artView.setImageDrawable(drawable),
                        throwable -> throwable.printStackTrace()));
    }

    private void loadSongs() {
        // Songs load on io, and each diff is computed on the single shared scheduler, so diffs run
        // one at a time. Each diff compares against adapter.getSongs() as read on that thread.
        disposables.add(playlist.getSongs()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .map(songs -> Pair.create(songs,
                        DiffUtil.calculateDiff(
                                new SongDiffCallback(songs, adapter.getSongs()))))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> applySongs(pair),
                        e -> e.printStackTrace()));
    }

    private void loadArtwork() {
        // The cover URI comes from the first song's album id on an io thread. An empty list yields
        // the string "Unknown" instead.
        disposables.add(io.reactivex.Single.fromCallable(() -> {
            String cover = adapter.getSongs().isEmpty() ?
                    "Unknown" :
                    AlbumArtUris.getAlbumArtUri(adapter.getSongs().get(0).albumId).toString();
            return cover;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((String coverUrl) -> {
                            // Glide is given the application context. The getActivity check in
                            // onResourceReady covers the fragment detaching before the bitmap
                            // arrives.
                            Glide.with(getActivity().getApplicationContext())
                                    .load(coverUrl)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            if (getActivity() != null) {
                                                // One bitmap feeds three places: the blurred
                                                // background, the small art and the palette
                                                // extraction.
                                                setBlurredBackground(resource);
                                                smallArtView.setImageBitmap(resource);
                                                extractPalette(resource);
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            super.onLoadFailed(e, errorDrawable);
                                            // A failed load puts back the default artwork and
                                            // clears the small art.
                                            resetArtwork();
                                        }
                                    });
                        },
                        e -> e.printStackTrace()));
    }
}
