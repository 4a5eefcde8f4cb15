/*
 * Lists every artist from MusicRepository in a RecyclerView. On the single scheduler, loadArtists
 * sorts the list (only for name ascending), builds index sections and computes a DiffUtil result
 * against the adapter's current list. On the main thread it then swaps the list, sets the section
 * mode and dispatches the diff. A second subscription redraws the first row on home-banner ad
 * events, and both subscriptions live in one CompositeDisposable cleared in onDestroyView.
 */
package musicplayer.musicapps.music.mp3player.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;

import musicplayer.musicapps.music.mp3player.adapters.ArtistAdapter;
import musicplayer.musicapps.music.mp3player.ads.AdType;
import musicplayer.musicapps.music.mp3player.data.MusicRepository;
import musicplayer.musicapps.music.mp3player.diff.ArtistDiffCallback;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;
import musicplayer.musicapps.music.mp3player.utils.BackupPrefs;
import musicplayer.musicapps.music.mp3player.utils.PlaybackUtils;
import musicplayer.musicapps.music.mp3player.utils.PrefUtils;
import musicplayer.musicapps.music.mp3player.utils.WrapLinearLayoutManager;
import musicplayer.musicapps.music.mp3player.widgets.indexScroller.IndexHelper;

import planet.music.reader.pro.player.R;

public class ArtistsFragment extends BaseListFragment {

    private ArtistAdapter adapter;

    private RecyclerView recyclerView;

    private ProgressBar progressBar;

    private BackupPrefs prefs;

    private AsyncTask loadTask = null;

    /**
     * Holds the repository and ad-event subscriptions; onDestroyView clears it so no callback runs
     * against a detached view.
     */
    private io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();

    public ArtistsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = BackupPrefs.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout;
        layout = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

        // The progress bar is tinted with the theme accent and stays visible until the first load
        // succeeds or fails.
        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(progressBar,
                com.afollestad.appthemeengine.Config.accentColor(getActivity(), PrefUtils.getThemeKey(getActivity())),false);

        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Starts empty, so the first diff in loadArtists compares against an empty list and
        // inserts every artist.
        adapter = new ArtistAdapter(getActivity(), new ArrayList<>());
        recyclerView.setAdapter(adapter);
        updateAdapterMode();
        loadArtists();

        subscriptions.add(AlbumUtils.adEvents
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(type -> {
                    // Only the home banner event with bannerState equal to 3 counts, and only row
                    // 0 is redrawn; an empty list is skipped because it has no row 0.
                    if(type == AdType.HOME_BANNER && AlbumUtils.bannerState == 3){
                        if(adapter.getItemCount() <= 0)
                            return;
                        adapter.notifyItemChanged(0);
                    }
                }, error -> {
                    error.printStackTrace();
                }));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the adapter and disposes subscriptions before the view goes away; the load task
        // is cancelled and its reference dropped.
        recyclerView.setAdapter(null);
        subscriptions.clear();
        AlbumArtUris.cancelTask(loadTask);
        loadTask = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        PlaybackUtils.setCurrentPage(getActivity(), "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This list has no options menu.
        setHasOptionsMenu(false);
    }

    /**
     * True only for the "artist_key" order without the descending flag; that single case turns on
     * the section index and the extra sort.
     */
    private boolean sortedByNameAscending() {
        return prefs.getArtistSortOrder().equals("artist_key") && !prefs.isArtistSortDescending();
    }

    private void updateAdapterMode() {
        if (sortedByNameAscending()) {
            adapter.setSectionIndexEnabled(true);
        } else {
            adapter.setSectionIndexEnabled(false);
        }
    }

    private void loadArtists(){
        subscriptions.add(MusicRepository.getInstance()
                .getArtists()
                .flatMapSingle(artists -> {
                    // the repository reads them in the chosen order; only name ascending sorts again
                    if (sortedByNameAscending()) {
                        // compareTo is case-sensitive, so uppercase names come first: "Zappa"
                        // sorts before "abba" because 'Z' is 90 and 'a' is 97.
                        Collections.sort(artists, (a1, a2) ->  a1.name.compareTo(a2.name));
                    }
                    // Sections are built after sorting so they follow the final order.
                    IndexHelper.buildSections(artists);
                    DiffUtil.DiffResult diffResult =
                            DiffUtil.calculateDiff(new ArtistDiffCallback(artists, adapter.getArtists()));
                    return io.reactivex.Single.fromCallable(() -> Pair.create(artists, diffResult));
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.single())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(listDiffResultPair -> {
                    if(!isAdded()){
                        return;
                    }

                    // The list is replaced before dispatchUpdatesTo so the adapter reports counts
                    // that match the diff.
                    adapter.updateArtists(listDiffResultPair.first);
                    updateAdapterMode();
                    listDiffResultPair.second.dispatchUpdatesTo(adapter);
                    progressBar.setVisibility(View.GONE);
                }, error -> {
                    // A failed load still hides the progress bar if the fragment is attached.
                    error.printStackTrace();
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                    }
                }));
    }


}
