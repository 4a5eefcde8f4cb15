/*
 * Shows a playlist's songs in a RecyclerView, optionally under a shuffle-all header row, with art,
 * overflow menu and drag handle switched on or off by constructor flags. An adapter position
 * becomes a list index by subtracting headerCount(), which is 1 while the header shows and 0
 * otherwise. Every type lookup, bind and click applies that offset. Clicks hand the whole id list
 * to MusicPlayer.playAll through BackgroundTasks, tagged with the playlist id when one is set.
 * AlbumSongsAdapter reuses the row holder and the song menu.
 */
package musicplayer.musicapps.music.mp3player.adapters;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.bottomsheet.PlaylistPickerDialog;
import musicplayer.musicapps.music.mp3player.data.Playlist;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.tasks.BackgroundTasks;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;

import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.activities.SongTagEditorActivity;

/**
 * The songs of a playlist. getItem, removeItem and addItem take indices into getSongs(); they
 * equal adapter positions unless the shuffle header is shown (it takes position 0).
 */
public class SongsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types: only position 0, and only while showHeader is true, is the header.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SONG = 1;

    /**
     * Item ids for the popup built in showSongMenu; its click listener switches on them.
     */
    private static final int MENU_ADD_TO_PLAYLIST = 1;
    private static final int MENU_EDIT_TAGS = 2;

    private final Activity activity;
    private final boolean showMenu;
    private final boolean showArt;
    private final boolean editable;
    private List<PlaylistSong> songs;
    /**
     * Optional; when null, playback starts with -1 as its source id.
     */
    private Playlist playlist;
    private boolean showHeader;

    /**
     * unused is ignored (callers pass null); showMenu shows each row's overflow menu button;
     * showArt shows the album art thumbnail in each row; editable shows the drag handle.
     */
    public SongsListAdapter(Activity activity, List<PlaylistSong> songs, Object unused,
                            boolean showMenu, boolean showArt, boolean editable) {
        this.activity = activity;
        // A copy, so the caller's list is not changed by removeItem or addItem.
        this.songs = new ArrayList<>(songs);
        this.showMenu = showMenu;
        this.showArt = showArt;
        this.editable = editable;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Shows a "Shuffle all" row at position 0. */
    public void setShowHeader(boolean showHeader) {
        // Toggling this changes the item count and shifts every song's position, so the caller has
        // to notify the adapter afterwards.
        this.showHeader = showHeader;
    }

    /** Swaps the list without notifying: the caller dispatches its DiffUtil result afterwards. */
    public void setSongs(List<PlaylistSong> songs) {
        this.songs = new ArrayList<>(songs);
    }

    public List<PlaylistSong> getSongs() {
        // Returns the live list, so changes made through it, removeItem or addItem are what the
        // adapter shows.
        return songs;
    }

    public long[] getSongIds() {
        return idsOf(songs);
    }

    /** The song ids, in list order, as MusicPlayer.playAll takes them; shared with AlbumSongsAdapter. */
    static long[] idsOf(List<PlaylistSong> songs) {
        // One id per song in list order; an empty list gives an empty array, which playAll
        // ignores.
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).id;
        }
        return ids;
    }

    public PlaylistSong getItem(int index) {
        return songs.get(index);
    }

    /**
     * Takes a list index, not an adapter position, so a caller with the header shown subtracts 1
     * first; nothing is notified here.
     */
    public void removeItem(int index) {
        songs.remove(index);
    }

    public void addItem(int index, PlaylistSong song) {
        songs.add(index, song);
    }

    private int headerCount() {
        return showHeader ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Worked case with the header on: position 0 is TYPE_HEADER, and position 1 is TYPE_SONG
        // showing songs[0].
        return position < headerCount() ? TYPE_HEADER : TYPE_SONG;
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so an empty list with the header still shows one row.
        return songs.size() + headerCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the header
            // needs no fields of its own.
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                    inflater.inflate(R.layout.header_shuffle_songs, parent, false)) {
            };
            // The header shuffles the whole list and passes -1 as the start position instead of a
            // song index; with no songs, playAll returns without doing anything.
            holder.itemView.setOnClickListener(v -> play(-1, true));
            return holder;
        }
        SongHolder holder = new SongHolder(inflater.inflate(R.layout.item_song, parent, false));
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // Worked case: with the header shown, a tap at position 3 plays from songs[2].
                play(position - headerCount(), false);
            }
        });
        holder.menu.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The same offset applies here, so the menu acts on the song shown in the tapped
                // row.
                showSongMenu(activity, v, songs.get(position - headerCount()));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Any holder that is not a SongHolder is the header; it shows only the song count, taken
        // from the current list size at bind time.
        if (!(viewHolder instanceof SongHolder)) {
            ((TextView) viewHolder.itemView.findViewById(R.id.tv_count)).setText(
                    AlbumArtUris.getQuantityString(activity, R.plurals.Nsongs, songs.size()));
            return;
        }
        SongHolder holder = (SongHolder) viewHolder;
        PlaylistSong song = songs.get(position - headerCount());
        holder.title.setText(song.title);
        holder.detail.setText(song.artistName);
        // Visibilities are set on every bind because a recycled holder keeps the state of its
        // previous row.
        holder.reorder.setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.menu.setVisibility(showMenu ? View.VISIBLE : View.GONE);
        holder.art.setVisibility(showArt ? View.VISIBLE : View.GONE);
        if (showArt) {
            // A missing version counts as 0. The version string is Glide's cache signature, so
            // when an album's entry in artworkVersions changes, the cached image is skipped and
            // the art loads again.
            Long version = AlbumUtils.artworkVersions.get(song.albumId);
            Glide.with(activity)
                    .load(AlbumArtUris.getAlbumArtUri(song.albumId))
                    .placeholder(R.drawable.ic_music_default_big)
                    .error(R.drawable.ic_music_default_big)
                    .signature(new StringSignature(String.valueOf(version == null ? 0L : version)))
                    .centerCrop()
                    .into(holder.art);
        }
    }

    private void play(int index, boolean shuffle) {
        // Ids are captured on the main thread before the background task runs.
        long[] ids = getSongIds();
        long sourceId = playlist == null ? -1 : playlist.id;
        BackgroundTasks.run(() -> MusicPlayer.playAll(activity, ids, index, sourceId,
                AlbumArtUris.ShuffleSource.NA, shuffle));
    }

    /** The song row menu, shared with AlbumSongsAdapter: add to a playlist, edit the tags. */
    static void showSongMenu(Activity activity, View anchor, PlaylistSong song) {
        // A new popup is built for each tap; the playlist branch casts the activity, so it has to
        // be a FragmentActivity.
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenu().add(Menu.NONE, MENU_ADD_TO_PLAYLIST, Menu.NONE, R.string.add_to_playlist);
        popup.getMenu().add(Menu.NONE, MENU_EDIT_TAGS, Menu.NONE, R.string.edit_tags);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case MENU_ADD_TO_PLAYLIST:
                    new PlaylistPickerDialog.Builder((FragmentActivity) activity)
                            .setTitle(activity.getString(R.string.add_to_playlist))
                            .setSongPaths(Collections.singletonList(song.path))
                            .show();
                    return true;
                case MENU_EDIT_TAGS:
                    activity.startActivity(SongTagEditorActivity.createIntent(activity, song));
                    return true;
                default:
                    // Items it does not handle return false, so the menu's normal handling still
                    // applies.
                    return false;
            }
        });
        popup.show();
    }

    /** The views of layout/item_song, shared with AlbumSongsAdapter. */
    static class SongHolder extends RecyclerView.ViewHolder {

        final ImageView reorder;
        final TextView trackNumber;
        final ImageView art;
        final TextView title;
        final TextView detail;
        final ImageView menu;

        SongHolder(View view) {
            super(view);
            // findViewById runs once per holder, so each bind only reuses these references.
            reorder = (ImageView) view.findViewById(R.id.reorder);
            trackNumber = (TextView) view.findViewById(R.id.track_number);
            art = (ImageView) view.findViewById(R.id.album_art);
            title = (TextView) view.findViewById(R.id.song_title);
            detail = (TextView) view.findViewById(R.id.song_detail);
            menu = (ImageView) view.findViewById(R.id.popup_menu);
        }
    }
}
