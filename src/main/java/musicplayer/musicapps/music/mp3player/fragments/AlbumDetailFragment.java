/*
 * Shows one album: a header with cover art, title and details, a shuffle header row, and the
 * album's songs in a RecyclerView whose order comes from a saved sort preference. onViewCreated
 * drives the setup. It tints the FAB and starts the Glide cover load, then sets up the toolbar,
 * loads album metadata and builds the song list. Each repository query runs on a background
 * scheduler and delivers on the main thread, where it checks isAdded before touching views. All Rx
 * work goes into one CompositeDisposable that onDestroyView clears. The cover bitmap feeds the
 * inherited palette logic and applyAccent, and onResume reapplies a palette color once one exists.
 */
package musicplayer.musicapps.music.mp3player.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

import java.util.Collections;
import java.util.Comparator;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.adapters.AlbumSongsAdapter;
import musicplayer.musicapps.music.mp3player.data.MusicRepository;
import musicplayer.musicapps.music.mp3player.listeners.MusicStateListener;
import musicplayer.musicapps.music.mp3player.model.Album;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.model.ThemeUtils;
import musicplayer.musicapps.music.mp3player.tasks.BackgroundTasks;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;
import musicplayer.musicapps.music.mp3player.utils.BackupPrefs;
import musicplayer.musicapps.music.mp3player.utils.PlayQueueIntents;
import musicplayer.musicapps.music.mp3player.utils.PlaybackUtils;
import musicplayer.musicapps.music.mp3player.utils.PrefUtils;
import musicplayer.musicapps.music.mp3player.utils.ThemeColorHelper;

import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.activities.BaseActivity;

public class AlbumDetailFragment extends BaseFragment implements MusicStateListener {

    ImageView albumArt, artistArt;

    TextView albumTitle, albumDetails;

    RecyclerView recyclerView;

    AlbumSongsAdapter adapter;

    Toolbar toolbar;

    /**
     * Stays -1 until onCreate reads the "album_id" argument, and stays -1 if the fragment has no
     * arguments; every album and song query filters on this value.
     */
    long albumId = -1;

    /**
     * Set by loadAlbum once the repository returns a matching album; the header's manage button
     * passes it on, so it is null until that delivery.
     */
    Album album;

    private BackupPrefs prefs;

    private Context context;

    /**
     * Scroll position saved just before a reload so the list can jump back to it after the adapter
     * is refreshed.
     */
    private int firstVisiblePosition;

    private LinearLayoutManager layoutManager;

    /**
     * Holds every Rx subscription this fragment starts; clearing it in onDestroyView disposes them
     * so no callback reaches a destroyed view.
     */
    private io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();

    AppBarLayout appBarLayout;

    FloatingActionButton fab;

    /**
     * Packs the album id and transition flag into the arguments bundle; the transition name is
     * stored only when transition is true, since onCreateView reads it only in that case.
     */
    public static AlbumDetailFragment newInstance(long albumID, boolean transition, String transitionName) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putLong("album_id", albumID);
        args.putBoolean("transition", transition);
        if (transition)
            args.putString("transition_name", transitionName);
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumDetailFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            albumId = getArguments().getLong("album_id");
        }
        // The activity is kept as context for BackupPrefs, which supplies the song sort order used
        // by loadSongs and applySortMode.
        context = getActivity();
        prefs = BackupPrefs.getInstance(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_album_detail, container, false);
        albumArt = (ImageView) view.findViewById(R.id.album_art);
        artistArt = (ImageView) view.findViewById(R.id.artist_art);
        albumTitle = (TextView) view.findViewById(R.id.album_title);
        albumDetails = (TextView) view.findViewById(R.id.album_details);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Assumes arguments were set, as newInstance does; the shared-element name goes on the
        // cover image only when a transition was requested.
        if (getArguments().getBoolean("transition")) {
            albumArt.setTransitionName(getArguments().getString("transition_name"));
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        // Kept in a field because loadSongs reads the first visible position from it.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        PlaybackUtils.setCurrentPage(getActivity(), "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Disposes pending loads and the artwork-change stream before the views they update go
        // away. The click listener and adapter are detached for the same reason, and the music
        // state listener added in onViewCreated is removed here.
        subscriptions.clear();
        fab.setOnClickListener(null);
        recyclerView.setAdapter(null);
        ((BaseActivity) getActivity()).removeMusicStateListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: setupViews builds the header and adapter that the artwork subscription
        // below and the FAB click rely on.
        tintFab();
        loadAlbumArt();
        setupViews();

        fab.setOnClickListener(v -> {
            if(!isAdded()){
                return;
            }

            // playAll runs on the single-thread scheduler, off the main thread, and the
            // now-playing screen opens on the main thread only after it completes. Playback starts
            // at index 0 of the adapter's current song list, tagged with this album's id.
            subscriptions.add(io.reactivex.Completable.fromAction(() -> {
                AlbumSongsAdapter adapter = (AlbumSongsAdapter) recyclerView.getAdapter();
                MusicPlayer.playAll(getActivity(), adapter.getSongs(), 0, albumId, AlbumArtUris.ShuffleSource.Album, true);
            }).subscribeOn(io.reactivex.schedulers.Schedulers.single())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> PlayQueueIntents.openNowPlaying(getActivity(), false),
                            error -> error.printStackTrace()));
        });

        ((BaseActivity) getActivity()).addMusicStateListener(this);

        // Any artwork change redraws every row, since the covers shown in the rows may now be
        // stale.
        subscriptions.add(AlbumUtils.artworkChanges.share()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(update -> {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }, error -> {
                    error.printStackTrace();
                }));
    }

    private void tintFab() {
        // Gives the FAB an accent color right away; applyAccent and onResume may later replace it
        // with a palette color.
        int accentColor = AlbumArtUris.getAccentColor(getActivity());
        fab.setBackgroundTintList(ColorStateList.valueOf(accentColor));
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Loads the cover by album id as a center-cropped bitmap, showing the album placeholder while
     * it loads and on error.
     */
    private void loadAlbumArt() {
        if (!isAdded()) {
            return;
        }

        final Drawable placeHolder = ContextCompat.getDrawable(getActivity(),
                AlbumArtUris.getAlbumPlaceholder(getActivity()));

        Glide.with(getActivity().getApplicationContext())
                .load(AlbumArtUris.getAlbumArtUri(albumId))
                .asBitmap()
                .placeholder(placeHolder)
                .error(placeHolder)
                .centerCrop()
                // The signature follows the album's artwork version so a changed cover is reloaded
                .signature(new com.bumptech.glide.signature.StringSignature("" + (AlbumUtils.artworkVersions.containsKey(albumId)
                        ? AlbumUtils.artworkVersions.get(albumId) : 0L)))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        if(!isAdded()){
                            return;
                        }

                        // The loaded bitmap is shown, then handed to the inherited extractPalette.
                        albumArt.setImageBitmap(resource);
                        extractPalette(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        if(!isAdded()){
                            return;
                        }
                        super.onLoadFailed(e, errorDrawable);
                        // -1 tells applyAccent to fall back to the theme accent; the placeholder
                        // is set again explicitly after the superclass handler runs.
                        applyAccent(-1);
                        albumArt.setImageDrawable(placeHolder);
                    }
                });
    }

    /**
     * Builds a 30dp shuffle icon for the FAB. A color other than -1 tints the FAB with that color
     * and draws the icon in its contrast color. With -1, the theme's accent color for the current
     * theme key is used the same way.
     */
    @Override
    protected void applyAccent(int accentColor) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        MaterialDrawableBuilder drawable = MaterialDrawableBuilder.with(activity)
                .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE).setSizeDp(30);

        if (accentColor != -1) {
            drawable.setColor(AlbumArtUris.getContrastColor(accentColor));
            ThemeColorHelper.tintFab(fab, accentColor);
            fab.setImageDrawable(drawable.build());
        } else {
            ThemeColorHelper.tintFab(fab, Config.accentColor(activity, PrefUtils.getThemeKey(activity)));
            drawable.setColor(AlbumArtUris.getContrastColor(Config.accentColor(activity, PrefUtils.getThemeKey(activity))));
            fab.setImageDrawable(drawable.build());
        }
    }

    /**
     * Reads all albums on the io scheduler and keeps the first whose id equals albumId; when none
     * matches, the subscriber returns and the header stays as it was.
     */
    private void loadAlbum() {
        subscriptions.add(MusicRepository.getInstance().getAlbums()
                .map(albums ->
                        Stream.of(albums).filter(item -> item.id == albumId).findFirst())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (!result.isPresent()) {
                        return;
                    }

                    // The album is stored before the isAdded check, so the field is filled even
                    // when the views can no longer be updated.
                    album = result.get();

                    if (!isAdded()) {
                        return;
                    }

                    collapsingToolbar.setTitle(album.title);
                    String numberOfSongs = AlbumArtUris.getQuantityString(
                            getActivity(), R.plurals.Nsongs, album.songCount);
                    // A year of 0 adds nothing; for year 2004 the details end in " - 2004", after
                    // the artist name and the plural song-count string.
                    String year = album.year != 0 ? " - " + String.valueOf(album.year) : "";
                    albumTitle.setText(album.title);
                    albumDetails.setText(album.artistName + " - " + numberOfSongs + year);
                }, error -> {
                    error.printStackTrace();
                }));
    }

    /**
     * The adapter starts empty and loadSongs fills it asynchronously; it is attached to the
     * RecyclerView only after the section mode is set.
     */
    private void setupRecycler() {
        addHeader();

        adapter = new AlbumSongsAdapter(
                getActivity(), Collections.emptyList(), albumId);
        loadSongs();
        applySortMode();

        recyclerView.setAdapter(adapter);
    }

    /**
     * Inflates the shuffle row into header_layout, which needs the fragment's view, so this only
     * works once onCreateView has returned. Colors come from the current theme: primary for the
     * title, secondary for the count and icon color for the manage button.
     */
    private void addHeader() {
        FragmentActivity activity = getActivity();

        View headerView = LayoutInflater.from(activity).inflate(
                R.layout.header_shuffle_songs, null);

        ImageView shuffleImage = (ImageView) headerView.findViewById(R.id.shuffle_image);
        if (ThemeUtils.shouldTintIcons(activity)) {
            // The shuffle icon is tinted only when the theme asks for tinted icons.
            shuffleImage.setColorFilter(ThemeUtils.getIconTintColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
        }

        ImageView manageSongs = (ImageView) headerView.findViewById(R.id.manage_songs);
        manageSongs.setVisibility(View.VISIBLE);
        manageSongs.setOnClickListener(view ->
                PlayQueueIntents.manageAlbumSongs(getActivity(), album));

        String theme = PrefUtils.getThemeKey(activity);

        int textColor = Config.textColorPrimary(activity, theme);
        int textColorSecondary = Config.textColorSecondary(activity, theme);
        int iconColor = Config.iconColor(activity, theme);

        TextView songCountText = (TextView) headerView.findViewById(R.id.tv_count);
        TextView songTitleText = (TextView) headerView.findViewById(R.id.tv_title);

        songCountText.setTextColor(textColorSecondary);
        songTitleText.setTextColor(textColor);

        ImageView icManage =  (ImageView) headerView.findViewById(R.id.manage_songs);
        if (icManage != null) {
            ((ImageView) headerView.findViewById(R.id.manage_songs))
                    .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        }

        headerView.setOnClickListener(view -> {
            if(!isAdded()){
                return;
            }

            // Plays the adapter's current songs in a background task, passing -1 as both start
            // position and id, and ShuffleSource.NA rather than the album source the FAB uses.
            subscriptions.add(BackgroundTasks.run(() ->
                    MusicPlayer.playAll(getActivity(), adapter.getSongs(), -1, -1,
                            AlbumArtUris.ShuffleSource.NA, true)));
        });
        ((LinearLayout) getView().findViewById(R.id.header_layout)).addView(headerView);
    }

    private void setupViews() {
        setupToolbar();
        loadAlbum();
        setupRecycler();
    }

    /**
     * Queries only songs whose albumId matches and sorts them on the io scheduler by the saved
     * order, then replaces the adapter's list on the main thread. It runs again after every sort
     * menu choice.
     */
    private void loadSongs() {
        subscriptions.add(MusicRepository.getInstance()
                .getSongs(song -> song.albumId == albumId)
                .map(songs -> Stream.of(songs)
                        .sorted(songOrder(prefs.getAlbumSongSortOrder()))
                        .toList())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(songs -> {
                    if (!isAdded()) {
                        return;
                    }
                    adapter.updateSongs(songs);
                    applySortMode();
                    // The first visible row is read before notifyDataSetChanged and scrolled back
                    // to afterwards, so a re-sort keeps the list near where the user was.
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(firstVisiblePosition);
                }, error -> {
                    error.printStackTrace();
                }));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the sort menu appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_album_detail_sort, menu);
    }

    /** The order that the sort menu saved; "track", the default, is the album's track order. */
    private static Comparator<PlaylistSong> songOrder(String sortOrder) {
        // Worked example for "year DESC": with s1 from 1999 and s2 from 2005, s2.year - s1.year is
        // 6, so the 2005 song comes first. The default compares track numbers ascending: for
        // tracks 3 and 1 it gives 2, putting track 1 first. Both title orders ignore case.
        switch (sortOrder) {
            case "title_key":
                return (s1, s2) -> s1.title.compareToIgnoreCase(s2.title);
            case "title_key DESC":
                return (s1, s2) -> s2.title.compareToIgnoreCase(s1.title);
            case "year DESC":
                return (s1, s2) -> s2.year - s1.year;
            case "duration DESC":
                return (s1, s2) -> s2.duration - s1.duration;
            default:
                return (pl1, pl2) -> pl1.trackNumber - pl2.trackNumber;
        }
    }

    private void applySortMode() {
        // Only the A–Z title order gets the section index; the Z–A, year and duration orders do
        // not.
        if (prefs.getAlbumSongSortOrder().equals("title_key")) {
            adapter.setSectionIndexEnabled(true);
        } else {
            adapter.setSectionIndexEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each sort item saves its order string, which songOrder and applySortMode read back, then
        // reloads the songs; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_sort_by_az:
                prefs.setAlbumSongSortOrder("title_key");
                loadSongs();
                return true;
            case R.id.menu_sort_by_za:
                prefs.setAlbumSongSortOrder("title_key DESC");
                loadSongs();
                return true;
            case R.id.menu_sort_by_year:
                prefs.setAlbumSongSortOrder("year DESC");
                loadSongs();
                return true;
            case R.id.menu_sort_by_duration:
                prefs.setAlbumSongSortOrder("duration DESC");
                loadSongs();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();

        // The toolbar stays transparent over the collapsing header.
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        // paletteColor is -1 until a palette color has been extracted. Once it is set, it colors
        // the collapsed scrim, the FAB and the header for the current theme.
        if (paletteColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(paletteColor);

            ThemeColorHelper.tintFab(fab, paletteColor);

            String id = PrefUtils.getThemeKey(getActivity());
            ThemeColorHelper.applyHeaderColor(getActivity(), id, paletteColor);
        }
    }

    /**
     * The fragment is registered as a MusicStateListener, but these callbacks take no action.
     */
    @Override
    public void onMetaChanged() {

    }

    @Override
    public void onPlayStateChanged() {

    }

    @Override
    public void onQueueChanged() {

    }

    @Override
    public void onPlaylistChanged() {

    }
}
