/*
 * Lists one album's songs in a RecyclerView, with the track number shown, using SongsListAdapter's
 * SongHolder rows and shared song menu. A row click plays the whole album list from that row and
 * tags the album id as the source. The menu button opens the shared add-to-playlist and tag-editor
 * menu. The adapter keeps a private copy of the list, which updateSongs replaces, and
 * getSectionName feeds the index scroller.
 */
package musicplayer.musicapps.music.mp3player.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.tasks.BackgroundTasks;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.TimeUtils;
import musicplayer.musicapps.music.mp3player.widgets.indexScroller.IndexHelper;

import planet.music.reader.pro.player.R;

/** The songs of one album: track number, title and duration, with the shared row menu. */
public class AlbumSongsAdapter extends RecyclerView.Adapter<SongsListAdapter.SongHolder> {

    private final Activity activity;
    private final long albumId;
    private List<PlaylistSong> songs;
    private boolean sectionIndexEnabled;

    public AlbumSongsAdapter(Activity activity, List<PlaylistSong> songs, long albumId) {
        this.activity = activity;
        // A copy, so later changes to the caller's list reach the adapter only through
        // updateSongs.
        this.songs = new ArrayList<>(songs);
        this.albumId = albumId;
    }

    /** The song ids, in list order, as MusicPlayer.playAll takes them. */
    public long[] getSongs() {
        return SongsListAdapter.idsOf(songs);
    }

    /** Swaps the list without notifying; the caller notifies. */
    public void updateSongs(List<PlaylistSong> songs) {
        this.songs = new ArrayList<>(songs);
    }

    public void setSectionIndexEnabled(boolean enabled) {
        sectionIndexEnabled = enabled;
    }

    /** The first letter of the title at position when the section index is on, else "". */
    public String getSectionName(int position) {
        // Positions outside the list give "" instead of an exception.
        if (!sectionIndexEnabled || position < 0 || position >= songs.size()) {
            return "";
        }
        return IndexHelper.sectionOf(songs.get(position).title);
    }

    @Override
    public SongsListAdapter.SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SongsListAdapter.SongHolder holder = new SongsListAdapter.SongHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
        // Only this adapter makes the track-number cell visible; SongsListAdapter never sets it.
        holder.trackNumber.setVisibility(View.VISIBLE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time because holders are reused; NO_POSITION means the
            // row has no current place in the data, so the click is ignored.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The ids are taken on the main thread before the task is queued, so the background
            // call plays the list as it was when clicked.
            long[] ids = getSongs();
            // Shuffle is not forced, so playback starts at the clicked track.
            BackgroundTasks.run(() -> MusicPlayer.playAll(activity, ids, position, albumId,
                    AlbumArtUris.ShuffleSource.Album, false));
        });
        holder.menu.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                SongsListAdapter.showSongMenu(activity, v, songs.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SongsListAdapter.SongHolder holder, int position) {
        PlaylistSong song = songs.get(position);
        // MediaStore keeps the disc number in the thousands
        int track = song.trackNumber % 1000;
        // Worked case: trackNumber 2005 gives 5; 1000 gives 0, and the cell is left blank.
        holder.trackNumber.setText(track > 0 ? String.valueOf(track) : "");
        holder.title.setText(song.title);
        // MediaStore durations are in milliseconds, so this passes whole seconds: 215400 becomes
        // 215.
        holder.detail.setText(TimeUtils.formatDuration(activity, song.duration / 1000));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }
}
