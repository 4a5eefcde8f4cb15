/*
 * Shows one artist passed in the arguments: a collapsing header with the artist's name and image,
 * and an ArtistContentFragment for that artist id in the child container. The header image comes
 * from Last.fm. loadArtistInfo asks LastFmClient for the artist, then loadArtistImage puts a
 * blurred image into the header while a second bitmap is loaded for the inherited extractPalette.
 * fetchingInfo blocks overlapping lookups. When a bitmap arrives while the app bar is not at
 * offset 0, pendingArtwork makes onOffsetChanged rerun the lookup once the offset returns to 0.
 */
package musicplayer.musicapps.music.mp3player.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;

import musicplayer.musicapps.music.mp3player.lastfmapi.LastFmClient;
import musicplayer.musicapps.music.mp3player.lastfmapi.callbacks.ArtistInfoListener;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.ArtistQuery;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.LastfmArtist;
import musicplayer.musicapps.music.mp3player.model.Artist;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.PlaybackUtils;
import musicplayer.musicapps.music.mp3player.utils.PrefUtils;
import musicplayer.musicapps.music.mp3player.utils.ThemeColorHelper;

import planet.music.reader.pro.player.R;

public class ArtistDetailFragment extends BaseFragment
        implements AppBarLayout.OnOffsetChangedListener {

    Artist artist;

    ImageView artistArt;

    Toolbar toolbar;

    boolean artworkLoaded = false;

    /**
     * Set when a bitmap arrived while verticalOffset was not 0; onOffsetChanged clears it and
     * starts the lookup again.
     */
    boolean pendingArtwork = false;

    /**
     * True from the start of a Last.fm request until a result or failure comes back; while it is
     * true, loadArtistInfo returns at once.
     */
    boolean fetchingInfo = false;

    /**
     * Latest app-bar offset from onOffsetChanged; 0 means fully expanded, and the palette bitmap
     * is only shown directly at 0.
     */
    int verticalOffset = 0;

    AppBarLayout appBarLayout;

    /**
     * The artist travels as a Serializable argument; the transition name is stored only when
     * transition is true.
     */
    public static ArtistDetailFragment newInstance(Artist artist, boolean transition, String transitionName) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("Extra_Artist", artist);
        args.putBoolean("transition", transition);
        if (transition)
            args.putString("transition_name", transitionName);
        fragment.setArguments(args);
        return fragment;
    }


    public ArtistDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            artist = (Artist) getArguments().getSerializable("Extra_Artist");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View layout = inflater.inflate(R.layout.fragment_artist_detail, container, false);
        artistArt = (ImageView) layout.findViewById(R.id.artist_art);
        collapsingToolbar = (CollapsingToolbarLayout) layout.findViewById(R.id.collapsing_toolbar);
        appBarLayout = (AppBarLayout) layout.findViewById(R.id.app_bar);
        // Registered here and removed again in onDestroyView.
        appBarLayout.addOnOffsetChangedListener(this);

        if (getArguments().getBoolean("transition") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            artistArt.setTransitionName(getArguments().getString("transition_name"));
        }

        toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        setupToolbar();

        // The first call shows the name and placeholder before the lookup; later calls from
        // onOffsetChanged pass false and keep the current image.
        loadArtistInfo(true);

        // The artist's content lives in a child fragment in the container; onDestroyView removes
        // it again.
        getChildFragmentManager()
                .beginTransaction()
                .replace(android.support.design.R.id.container, ArtistContentFragment.newInstance(artist.id))
                .commit();

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        PlaybackUtils.setCurrentPage(getActivity(), "");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Remove the child fragment embedded in the container
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(android.support.design.R.id.container);
        if (fragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // has been saved, where a plain commit would throw.
            fm.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }

        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        toolbar.setBackgroundColor(Color.TRANSPARENT);

        // A palette color, once extracted, colors the collapsed scrim and the themed header; -1
        // means none has been extracted yet.
        if (paletteColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(paletteColor);

            String id = PrefUtils.getThemeKey(getActivity());
            ThemeColorHelper.applyHeaderColor(getActivity(), id, paletteColor);
        }
    }

    private void setupToolbar() {

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ActionBar actionBar = (((AppCompatActivity) getActivity()).getSupportActionBar());

        // The action bar title is hidden; the collapsing toolbar shows the artist name instead.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void loadArtistInfo(boolean showPlaceholder) {

        if (fetchingInfo) {
            return;
        }

        if (showPlaceholder) {
            // placeholder values until the artist info arrives
            collapsingToolbar.setTitle(artist.name);
            artistArt.setImageResource(AlbumArtUris.getArtistPlaceholder(getActivity()));
        }

        // no lookup for the unknown artist
        if ("<unknown>".equals(artist.name)) {
            return;
        }
        // Set only after the "<unknown>" check, so that artist never marks a request as running.
        fetchingInfo = true;

        final ArtistQuery artistQuery = new ArtistQuery(artist.name);
        final LastFmClient lastFMApi =
                LastFmClient.getInstance(getActivity().getApplicationContext());
        lastFMApi.getArtistInfo(artistQuery, new ArtistInfoListener() {

            @Override
            public void onArtistInfoLoaded(LastfmArtist lastFMArtist) {

                // A reply that arrives after the fragment lost its activity is dropped before any
                // field or view is touched.
                if (getActivity() == null) {
                    return;
                }

                fetchingInfo = false;
                // Both images come from the artwork list: index 1 for the blurred header image and
                // index 4 for the bitmap loaded below.
                if (lastFMArtist != null && lastFMArtist.mArtwork != null) {

                    loadArtistImage(lastFMArtist);

                    // Artist art for color
                    String url = lastFMArtist.mArtwork.get(4).mUrl;

                    Glide.with(getActivity().getApplicationContext())
                            .load(url)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    artistArt.setImageResource(AlbumArtUris.getArtistPlaceholder(getActivity()));
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    // At offset 0 the bitmap is shown at once. Otherwise it is
                                    // deferred through pendingArtwork, so onOffsetChanged reruns
                                    // the lookup when the bar is expanded again. Either way the
                                    // bitmap goes to extractPalette.
                                    if (verticalOffset == 0) {
                                        artistArt.setImageBitmap(resource);
                                    } else {
                                        pendingArtwork = true;
                                    }

                                    artworkLoaded = true;
                                    extractPalette(resource);
                                }
                            });
                }
            }

            @Override
            public void onArtistInfoFailed() {
                // Clearing the flag lets a later call try again.
                fetchingInfo = false;
            }
        });
    }

    private void loadArtistImage(LastfmArtist artistInfo) {
        // Loads into artistArt through a blur transformation with the value 3; on error the artist
        // placeholder is shown.
        Glide.with(getActivity().getApplicationContext())
                .load(artistInfo.mArtwork.get(1).mUrl)
                .listener(new RequestListener<String,
                        com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model,
                                     Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                        if (!isAdded()) {
                            return false;
                        }
                        artistArt.setImageResource(AlbumArtUris.getArtistPlaceholder(getActivity()));
                        // Returning false from both listener methods leaves Glide to update the
                        // target as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model,
                                           Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                             boolean isFromMemoryCache, boolean isFirstResource) {

                        return false;
                    }
                })
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.zjs.glidetransform.BlurTransformation(getActivity(), 3)})
                .into(artistArt);
    }

    /**
     * Called on every app bar scroll. When the bar is back at offset 0 with artwork pending, the
     * flag is cleared first so the reload runs only once.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        this.verticalOffset = verticalOffset;
        if (this.verticalOffset == 0 && pendingArtwork) {
            pendingArtwork = false;
            loadArtistInfo(false);
        }
    }
}
