/*
 * Feeds DiffUtil for lists of PlaylistSong, with the new list first in the constructor. Songs are
 * matched by id. A matched pair counts as unchanged only when the title, artist name, album name,
 * path, album id, duration and track number all agree.
 */
package musicplayer.musicapps.music.mp3player.diff;

import android.support.v7.util.DiffUtil;
import android.text.TextUtils;

import java.util.List;

import musicplayer.musicapps.music.mp3player.model.PlaylistSong;

public class SongDiffCallback extends DiffUtil.Callback {

    private final List<PlaylistSong> newList;
    private final List<PlaylistSong> oldList;

    /** Note the order: the new list comes first. */
    public SongDiffCallback(List<PlaylistSong> newList, List<PlaylistSong> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Matching by id means that a song whose path changes but keeps its id is reported as a
        // change in place, not as a removal and an insertion.
        return oldList.get(oldPosition).id == newList.get(newPosition).id;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        PlaylistSong a = oldList.get(oldPosition);
        PlaylistSong b = newList.get(newPosition);
        // Neither artistId nor year is compared, so a difference in those fields alone leaves the
        // row as it was. The text fields go through TextUtils.equals, so null matches null.
        return TextUtils.equals(a.title, b.title)
                && TextUtils.equals(a.artistName, b.artistName)
                && TextUtils.equals(a.albumName, b.albumName)
                && TextUtils.equals(a.path, b.path)
                && a.albumId == b.albumId
                && a.duration == b.duration
                && a.trackNumber == b.trackNumber;
    }
}
