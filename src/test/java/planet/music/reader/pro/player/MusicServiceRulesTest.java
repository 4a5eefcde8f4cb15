/*
 * Robolectric tests of MusicService's playback rules, reaching private state through
 * ReflectionHelpers: the static shuffleHistory list, the queuePos field and the private nextIndex
 * method. Service startup, settling, waiting and clock stepping come from MusicServiceTest. The
 * tests cover next-index choice under each repeat and shuffle mode, how the queue position follows
 * removals, moves and inserts, the sleep timer, restoring saved state, and a track that cannot be
 * opened.
 */
package planet.music.reader.pro.player;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import musicplayer.musicapps.music.mp3player.playback.QueueEntry;
import musicplayer.musicapps.music.mp3player.provider.PlaylistStore;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;

import static musicplayer.musicapps.music.mp3player.utils.AlbumArtUris.ShuffleSource.NA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static planet.music.reader.pro.player.MusicServiceTest.await;
import static planet.music.reader.pro.player.MusicServiceTest.mediaPlayer;
import static planet.music.reader.pro.player.MusicServiceTest.settle;
import static planet.music.reader.pro.player.MusicServiceTest.step;

/** The rules that playback rests on, on the service itself. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceRulesTest {

    TestLibrary lib;
    MusicService s;
    List<Integer> history;

    @Before
    public void setUp() {
        lib = TestLibrary.install();
        s = MusicServiceTest.start(lib);
        // This is the service's own static list, not a copy, so edits here change what nextIndex
        // sees and survive a service restart.
        history = getStaticField(MusicService.class, "shuffleHistory");
    }

    long[] ids(int... indexes) {
        return MusicServiceTest.ids(lib, indexes);
    }

    int next(int queuePos, boolean forward) {
        // The result depends on the flag. At the end of the queue with no repeat, false gives -1
        // and true wraps to 0. Under repeat-current, false stays put and true moves on.
        setField(s, "queuePos", queuePos);
        return ReflectionHelpers.callInstanceMethod(s, "nextIndex", from(boolean.class, forward));
    }

    @Test
    public void nextIndexUnderEachRepeatAndShuffleMode() {
        s.openQueue(ids(0, 1, 2, 3), 0, -1, NA);
        settle(s);
        assertEquals(1, next(0, false));
        assertEquals(-1, next(3, false));
        assertEquals(0, next(3, true));
        s.setRepeatMode(MusicService.REPEAT_ALL);
        assertEquals(0, next(3, false));
        s.setRepeatMode(MusicService.REPEAT_CURRENT);
        assertEquals(2, next(2, false));
        assertEquals(3, next(2, true));

        s.setRepeatMode(MusicService.REPEAT_NONE);
        s.setShuffleMode(MusicService.SHUFFLE_NORMAL);
        history.clear();
        // Position 1 is current and history holds 0 and 2, so 3 is the only unplayed track.
        history.addAll(Arrays.asList(0, 2, 2));
        assertEquals(3, next(1, false));
        // With 0, 3 and 2 in history plus 1 current, all four are played and no repeat gives -1.
        // Forward and repeat-all still return some index.
        history.set(1, 3);
        assertEquals(-1, next(1, false));
        assertTrue(next(1, true) >= 0);
        s.setRepeatMode(MusicService.REPEAT_ALL);
        assertTrue(next(1, false) >= 0);

        setField(s, "queuePos", 0);
        // Auto shuffle builds its own queue: 7 entries starting at 0, growing to 11 once a next
        // index is asked for. Every id must come from the library, and binarySearch requires
        // lib.ids to be in ascending order.
        s.setShuffleMode(MusicService.SHUFFLE_AUTO);
        settle(s);
        assertEquals(7, s.getQueueSize());
        assertEquals(0, s.getQueuePosition());
        assertEquals(5, next(4, false));
        assertEquals(11, s.getQueueSize());
        for (long id : s.getQueueIds()) {
            assertTrue(Arrays.binarySearch(lib.ids, id) >= 0);
        }
    }

    @Test
    public void queuePositionFollowsRemovalsMovesAndInserts() {
        s.openQueue(ids(0, 1, 2, 3), 3, -1, NA);
        settle(s);
        // History lists all four queue indexes, so the test can see how removal rewrites it.
        history.addAll(Arrays.asList(0, 1, 2, 3));
        // Removing indexes 0 and 1 returns 2. The current track moves from 3 to 1, and history
        // entries 2 and 3 shift down to 0 and 1.
        assertEquals(2, s.removeQueueRange(0, 1));
        assertEquals(1, s.getQueuePosition());
        assertEquals(Arrays.asList(0, 1), history);
        // The end index 5 is past the two-track queue, so only index 1 is removed. It held the
        // current track, so the position becomes 0.
        assertEquals(1, s.removeQueueRange(1, 5));
        assertEquals(0, s.getQueuePosition());
        assertArrayEquals(ids(2), s.getQueueIds());
        // Emptying the queue leaves position -1.
        assertEquals(1, s.removeQueueRange(0, 0));
        assertEquals(-1, s.getQueuePosition());
        assertEquals(0, s.getQueueSize());

        s.openQueue(ids(0, 1, 2, 3), 2, -1, NA);
        // Moving 0 to 3 gives 1,2,3,0, and the current track, id 2, is now at index 1. The move
        // back puts it at 2 again.
        s.moveTrack(0, 3);
        assertEquals(1, s.getQueuePosition());
        s.moveTrack(3, 0);
        assertEquals(2, s.getQueuePosition());
        // A source index of 9 takes the last track: 0,1,2,3 becomes 0,1,3,2, and the current track
        // follows to index 3.
        s.moveTrack(9, 2);
        assertArrayEquals(ids(0, 1, 3, 2), s.getQueueIds());
        assertEquals(3, s.getQueuePosition());

        s.openQueue(ids(0, 1, 2), 1, -1, NA);
        // Enqueueing songs the queue already holds leaves no duplicates. With track 1 current, the
        // result is 1,2,0 and the current track is at 0.
        s.enqueue(ids(0, 2), 0, -1, NA);
        assertArrayEquals(ids(1, 2, 0), s.getQueueIds());
        assertEquals(0, s.getQueuePosition());
        s.enqueue(ids(0), 2, -1, NA);
        assertArrayEquals(ids(1, 0, 2), s.getQueueIds());
        // After track 0 is placed right after the current track, it is the one being prepared.
        await(s, () -> s.getPreparingTrackId() == lib.ids[0]);
    }

    @Test
    public void sleepTimerModes() {
        s.openQueue(ids(1, 0), 0, -1, NA);
        s.play();
        await(s, () -> shadowOf(mediaPlayer(s)).getState() == STARTED);
        // The timer is set in milliseconds and checked within 200.
        s.setSleepTimer(60000);
        assertEquals(60000, s.getSleepRemaining(), 200);
        s.seekTo(100000);
        step(s, 0);
        // -1 replaces the fixed time. After the seek to 100000, it reports 140000.
        s.setSleepTimer(-1);
        assertEquals(140000, s.getSleepRemaining(), 200);
        // After a skip to Blue Hour, stepping 150000 past that timer leaves playback running.
        s.next(true);
        settle(s);
        step(s, 150000);
        settle(s);
        assertTrue(s.isPlaying());
        assertEquals("Blue Hour", s.getCurrentTitle());

        s.pause();
        // While paused, the -1 mode reports a negative remaining time.
        s.setSleepTimer(-1);
        assertTrue(s.getSleepRemaining() < 0);
    }

    void saved(int curpos, long seekpos, int repeat, int shuffle, int cardId) {
        // The service is destroyed before a two-entry queue (ids[1], ids[0]), a history of 1,0 and
        // the preference values are written, then a new service starts from them.
        s.onDestroy();
        TestLibrary.idle();
        PlaylistStore.getInstance().saveQueue(RuntimeEnvironment.getApplication(), Arrays.asList(
                new QueueEntry(lib.ids[1], -1, NA, 0), new QueueEntry(lib.ids[0], -1, NA, 1)),
                new LinkedList<>(Arrays.asList(1, 0)));
        RuntimeEnvironment.getApplication().getSharedPreferences("Service", Context.MODE_PRIVATE).edit()
                .putInt("curpos", curpos).putLong("seekpos", seekpos).putInt("repeatmode", repeat)
                .putInt("shufflemode", shuffle).putInt("cardid", cardId).commit();
        s = MusicServiceTest.start(lib);
    }

    @Test
    public void restoreChecksWhatWasSaved() {
        // curpos 1 selects ids[0], Blue Hour, and the saved position, modes and history all come
        // back.
        saved(1, 30000, MusicService.REPEAT_CURRENT, MusicService.SHUFFLE_NORMAL, 1);
        assertEquals("Blue Hour", s.getCurrentTitle());
        assertEquals(30000, s.getPositionMs());
        assertEquals(MusicService.REPEAT_CURRENT, s.getRepeatMode());
        assertEquals(MusicService.SHUFFLE_NORMAL, s.getShuffleMode());
        assertEquals(Arrays.asList(1, 0), getStaticField(MusicService.class, "shuffleHistory"));

        // Repeat 7 and shuffle 9 fall back to none, and seekpos 999999 restores as 0.
        saved(0, 999999, 7, 9, 1);
        assertEquals("Harbour Lights", s.getCurrentTitle());
        assertEquals(0, s.getPositionMs());
        assertEquals(MusicService.REPEAT_NONE, s.getRepeatMode());
        assertEquals(MusicService.SHUFFLE_NONE, s.getShuffleMode());

        // A curpos of 2, past the two saved entries, restores no queue, and so does a cardid of
        // 99.
        saved(2, 0, 0, 0, 1);
        assertEquals(0, s.getQueueSize());
        saved(0, 0, 0, 0, 99);
        assertEquals(0, s.getQueueSize());
    }

    @Test
    public void aTrackThatCannotBeOpened() {
        List<Intent> errors = new ArrayList<>();
        MusicServiceTest.listen(errors, MusicService.TRACK_ERROR);
        // This added track cannot be opened, while ids[2] is Static.
        long broken = lib.store.addTrack("Broken", "Nobody", "Nowhere", 1, 2000, 1000L, "/sdcard/Music/broken.mp3");
        s.openQueue(new long[]{broken, lib.ids[2]}, 0, -1, NA);
        s.play();
        // Playback skips the broken track to Static, and a TRACK_ERROR broadcast names the broken
        // track.
        await(s, () -> s.isPlaying() && "Static".equals(s.getCurrentTitle()) && !errors.isEmpty());
        assertEquals("Broken", errors.get(0).getStringExtra("trackname"));

        // With only the broken track queued, a second error is sent and nothing plays: the current
        // id is -1.
        s.openQueue(new long[]{broken}, 0, -1, NA);
        s.play();
        await(s, () -> errors.size() == 2);
        settle(s);
        assertFalse(s.isPlaying());
        assertEquals(-1, s.getCurrentTrackId());
    }
}
