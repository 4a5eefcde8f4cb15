/*
 * Shows artists in a RecyclerView; each row has the name and the artist's album and song counts as
 * plural strings. Tapping a row swaps ArtistDetailFragment for that artist into the fragment
 * container and puts it on the back stack. getSectionName gives index-scroller letters only while
 * the section index is enabled. updateArtists swaps in a copy of a new list and leaves
 * notification to the caller.
 */
package musicplayer.musicapps.music.mp3player.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import musicplayer.musicapps.music.mp3player.fragments.ArtistDetailFragment;
import musicplayer.musicapps.music.mp3player.model.Artist;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.widgets.indexScroller.IndexHelper;

import planet.music.reader.pro.player.R;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ItemHolder> {

    private final Activity activity;
    private List<Artist> artists;
    private boolean sectionIndexEnabled;

    public ArtistAdapter(Activity activity, List<Artist> artists) {
        this.activity = activity;
        // Kept as given, not copied, unlike in updateArtists; getArtists returns this same list
        // object.
        this.artists = artists;
    }

    public void setSectionIndexEnabled(boolean enabled) {
        sectionIndexEnabled = enabled;
    }

    /** The first letter of the artist at position when the section index is on, else "". */
    public String getSectionName(int position) {
        // Positions outside the list give "" instead of an exception.
        if (!sectionIndexEnabled || position < 0 || position >= artists.size()) {
            return "";
        }
        return IndexHelper.sectionOf(artists.get(position).name);
    }

    public List<Artist> getArtists() {
        return artists;
    }

    /** Swaps the list without notifying: the caller dispatches its DiffUtil result afterwards. */
    public void updateArtists(List<Artist> artists) {
        this.artists = new ArrayList<>(artists);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_artist, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Artist artist = artists.get(position);
        holder.name.setText(artist.name);
        // artist_counts takes two plural strings in order, the album count first and then the song
        // count.
        holder.details.setText(activity.getString(R.string.artist_counts,
                AlbumArtUris.getQuantityString(activity, R.plurals.Nalbums, artist.albumCount),
                AlbumArtUris.getQuantityString(activity, R.plurals.Nsongs, artist.songCount)));
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView name;
        final TextView details;

        ItemHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.artist_name);
            details = (TextView) view.findViewById(R.id.artist_details);
            // The holder is its own click listener, so one listener per row view serves whichever
            // artist is bound to it.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at click time because holders are reused; a row with no current position
            // ignores the tap.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The cast needs the hosting activity to be a FragmentActivity; addToBackStack lets
            // Back return to the artist list.
            Fragment fragment = ArtistDetailFragment.newInstance(artists.get(position), false, null);
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
