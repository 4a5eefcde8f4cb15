/*
 * Shows one artist's albums as rows in a LinearLayout and the artist's songs in a RecyclerView.
 * The artist id travels in the fragment arguments. onCreateView starts two repository queries on
 * the io scheduler: albums are filtered by artistId, songs are filtered by a predicate. Results
 * arrive on the main thread. Both subscriptions sit in one CompositeDisposable, which
 * onDestroyView clears so that late results never touch a destroyed view.
 */
package musicplayer.musicapps.music.mp3player.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import musicplayer.musicapps.music.mp3player.adapters.SongsListAdapter;
import musicplayer.musicapps.music.mp3player.data.MusicRepository;
import musicplayer.musicapps.music.mp3player.model.Album;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.activities.MainActivity;

/**
 * The artist's albums and songs, below the artist's header.
 */
public class ArtistContentFragment extends Fragment {

    /**
     * Holds the two query subscriptions of the current view. It is cleared, not disposed, so that
     * it still accepts new subscriptions when the view is created again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Create the fragment through this method, because onCreateView reads the artist id from the
     * arguments it sets. The framework keeps those arguments when it recreates the fragment.
     */
    public static ArtistContentFragment newInstance(long artistId) {
        ArtistContentFragment fragment = new ArtistContentFragment();
        Bundle args = new Bundle();
        args.putLong("artist_id", artistId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist_content, container, false);
        // This fails with a NullPointerException if the fragment was built without newInstance and
        // so has no arguments.
        long artistId = getArguments().getLong("artist_id");
        LinearLayout albums = (LinearLayout) view.findViewById(R.id.albums_container);
        RecyclerView songsView = (RecyclerView) view.findViewById(R.id.recyclerview);
        songsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with an empty list, so the songs view is empty until the song query
        // delivers.
        SongsListAdapter songsAdapter = new SongsListAdapter(getActivity(), new ArrayList<>(), null, true, false, false);
        songsView.setAdapter(songsAdapter);

        // The filtering runs on the io thread. Only the addView calls run on the main thread,
        // because view changes must happen there.
        disposables.add(MusicRepository.getInstance().getAlbums()
                .map(list -> Stream.of(list).filter(album -> album.artistId == artistId).toList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Rows keep the repository's order after the filter, with one inflated row for
                    // each album of this artist.
                    for (Album album : list) {
                        albums.addView(albumRow(inflater, albums, album));
                    }
                }, Throwable::printStackTrace));
        // Song filtering is passed to the repository as a predicate, unlike albums, which are
        // filtered here after the full list arrives.
        disposables.add(MusicRepository.getInstance().getSongs(song -> song.artistId == artistId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(songs -> {
                    // The adapter gets the whole new list and redraws every row. No diff is
                    // computed.
                    songsAdapter.setSongs(songs);
                    songsAdapter.notifyDataSetChanged();
                }, Throwable::printStackTrace));
        return view;
    }

    private View albumRow(LayoutInflater inflater, ViewGroup parent, Album album) {
        // Inflating with attachToRoot false gives the row the parent's layout params. The caller
        // then adds it once with addView.
        View row = inflater.inflate(R.layout.item_album, parent, false);
        ((TextView) row.findViewById(R.id.album_item_title)).setText(album.title);
        ((TextView) row.findViewById(R.id.album_item_details)).setText(
                AlbumArtUris.getQuantityString(getActivity(), R.plurals.Nsongs, album.songCount));
        // The cast needs the hosting activity to be MainActivity, or a click throws
        // ClassCastException.
        row.setOnClickListener(v -> ((MainActivity) getActivity())
                .showFragment(AlbumDetailFragment.newInstance(album.id, false, null)));
        return row;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here, not in onDestroy, stops results from reaching views of a layout that has
        // already gone.
        disposables.clear();
    }
}
