/*
 * Robolectric tests of two stored-list rules: the count that addToPlaylist returns, and the order
 * after moveSong. Each test starts from the same reset the playlist screen test uses.
 */
package musicplayer.musicapps.music.mp3player.provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import musicplayer.musicapps.music.mp3player.data.Playlist;
import musicplayer.musicapps.music.mp3player.fragments.PlaylistDetailFragmentTest;

import static org.junit.Assert.assertEquals;

/** The stored lists' rules: what adding counts, and how a move keeps the other songs in order. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteQueryTest {

    @Before
    public void setUp() {
        PlaylistDetailFragmentTest.clearPlaylistsAndPlays();
    }

    @Test
    public void addingCountsOnlySongsTheListDoesNotHold() {
        long id = FavouriteQuery.createPlaylist("Mix");
        // The duplicate "/a" within one batch counts once, so the result is 2.
        assertEquals(2, FavouriteQuery.addToPlaylist(id, Arrays.asList("/a", "/b", "/a")));
        // "/b" is already held and null adds nothing, so only "/c" counts.
        assertEquals(1, FavouriteQuery.addToPlaylist(id, Arrays.asList("/b", null, "/c")));
        assertEquals(0, FavouriteQuery.addToPlaylist(id, Arrays.asList("/c")));
        assertEquals(Arrays.asList("/a", "/b", "/c"), FavouriteQuery.getPaths(id));
    }

    @Test
    public void moveKeepsTheOtherSongsInOrder() {
        Playlist mix = new Playlist(FavouriteQuery.createPlaylist("Mix"), "Mix");
        FavouriteQuery.addToPlaylist(mix.id, Arrays.asList("/a", "/b", "/c", "/d"));
        // The song at index 0 is taken out and put back at index 2: a,b,c,d becomes b,c,a,d.
        FavouriteQuery.moveSong(mix, 0, 2);
        assertEquals(Arrays.asList("/b", "/c", "/a", "/d"), FavouriteQuery.getPaths(mix.id));
        // Moving index 3 to index 1 takes d and places it second: b,d,c,a.
        FavouriteQuery.moveSong(mix, 3, 1);
        assertEquals(Arrays.asList("/b", "/d", "/c", "/a"), FavouriteQuery.getPaths(mix.id));
        // With four songs, target index 4 is out of range and the order stays as it was.
        FavouriteQuery.moveSong(mix, 1, 4);
        assertEquals(Arrays.asList("/b", "/d", "/c", "/a"), FavouriteQuery.getPaths(mix.id));
    }
}
