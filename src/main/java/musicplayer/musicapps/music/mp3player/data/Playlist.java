/*
 * Describes a playlist and loads its songs as an RxJava stream. The id picks the source: -1, -2
 * and -3 are the automatic last-added, recently-played and top-tracks lists, and any other id is a
 * stored list read through FavouriteQuery. getSongs emits once on subscription and again whenever
 * FavouriteQuery.changes reports this id, querying afresh on the io scheduler each time.
 */
package musicplayer.musicapps.music.mp3player.data;

import android.content.Context;
import android.provider.MediaStore;

import com.annimon.stream.function.Function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import musicplayer.musicapps.music.mp3player.utils.MusicUtils;
import planet.music.reader.pro.player.MusicApplication;

/**
 * A playlist: one of the three automatic lists (negative ids) or a stored one.
 */
public class Playlist implements Serializable {

    public enum PlaylistType {
        LastAdded(-1), RecentlyPlayed(-2), TopTracks(-3), NativeList(0);

        public final long id;

        PlaylistType(long id) {
            this.id = id;
        }

        public static PlaylistType fromId(long id) {
            for (PlaylistType type : values()) {
                // Only negative ids can match, so fromId(-2) gives RecentlyPlayed, while 0, 5 and
                // -7 all fall through to NativeList.
                if (type.id == id && id < 0) {
                    return type;
                }
            }
            return NativeList;
        }
    }

    public final long id;
    public final String name;
    public int songCount;
    public String artUri;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The songs, and again each time a stored list's songs change (added, moved, cleared). */
    public Observable<List<PlaylistSong>> getSongs() {
        // startWith puts the playlist's own id first, so the first load happens without waiting
        // for a change.
        return FavouriteQuery.changes.filter(changed -> changed == id).startWith(id)
                .observeOn(Schedulers.io()).map(changed -> {
            Context context = MusicApplication.getContext();
            switch (PlaylistType.fromId(id)) {
                case LastAdded:
                    // The later of the stored cutoff and 28 days ago wins, so the list never
                    // reaches back more than 28 days.
                    long cutoff = Math.max(MusicUtils.getLastAddedCutoff(context),
                            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(28));
                    return MusicRepository.querySongs(context,
                            MediaStore.Audio.Media.DATE_ADDED + ">?", new String[]{String.valueOf(cutoff / 1000)});
                case RecentlyPlayed:
                    // History entries are matched to the library by song id, stored lists by file
                    // path.
                    return inOrder(context, FavouriteQuery.getHistory("last_played"), song -> song.id);
                case TopTracks:
                    return inOrder(context, FavouriteQuery.getHistory("play_count"), song -> song.id);
                default:
                    return inOrder(context, FavouriteQuery.getPaths(id), song -> song.path);
            }
        });
    }

    /** The library's songs whose key is in keys, in the order of keys. */
    private static <K> List<PlaylistSong> inOrder(Context context, List<K> keys, Function<PlaylistSong, K> key) {
        Map<K, PlaylistSong> found = new HashMap<>();
        for (PlaylistSong song : MusicRepository.querySongs(context, null, null)) {
            // When two songs share a key, the later one in title order is kept.
            found.put(key.apply(song), song);
        }
        List<PlaylistSong> songs = new ArrayList<>();
        for (K k : keys) {
            // Keys missing from the library are dropped, so the result can be shorter than keys; a
            // key listed twice yields its song twice.
            if (found.containsKey(k)) {
                songs.add(found.get(k));
            }
        }
        return songs;
    }
}
