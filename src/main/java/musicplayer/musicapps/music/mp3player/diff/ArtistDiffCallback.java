/*
 * Feeds DiffUtil for artist lists, so that a RecyclerView can turn a swap from one list to another
 * into inserts, removals, moves and changes. Two artists are the same item when their ids match.
 * Their content is the same when their name, album count and song count all match.
 */
package musicplayer.musicapps.music.mp3player.diff;

import android.support.v7.util.DiffUtil;
import android.text.TextUtils;

import java.util.List;

import musicplayer.musicapps.music.mp3player.model.Artist;

public class ArtistDiffCallback extends DiffUtil.Callback {

    /**
     * Both lists are held as given and only read, so neither should change while DiffUtil runs
     * over them.
     */
    private final List<Artist> newList;
    private final List<Artist> oldList;

    /** Note the order: the new list comes first. */
    public ArtistDiffCallback(List<Artist> newList, List<Artist> oldList) {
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
        // The id alone decides identity, so an artist who is renamed but keeps its id counts as
        // changed, not as removed and added.
        return oldList.get(oldPosition).id == newList.get(newPosition).id;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        Artist a = oldList.get(oldPosition);
        Artist b = newList.get(newPosition);
        // DiffUtil asks this only for pairs whose ids match. For example, id 7 with a song count
        // going from 10 to 11 is reported as a change of the row at that position.
        // TextUtils.equals treats two null names as equal.
        return TextUtils.equals(a.name, b.name)
                && a.albumCount == b.albumCount
                && a.songCount == b.songCount;
    }
}
