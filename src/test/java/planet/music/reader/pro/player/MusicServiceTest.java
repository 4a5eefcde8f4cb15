package planet.music.reader.pro.player;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.lastfmapi.LastFmClient;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.LastfmUserSession;
import musicplayer.musicapps.music.mp3player.provider.PlaylistStore;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import planet.music.reader.pro.player.activities.LockScreenActivity;
import planet.music.reader.pro.player.helpers.MediaButtonIntentReceiver;
import planet.music.reader.pro.player.host.LastFmStandInServer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static musicplayer.musicapps.music.mp3player.utils.AlbumArtUris.ShuffleSource.NA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Playback through the bound service, its intents and its media session. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * Prefix of most service actions; the next-track action used here and in the notification has
     * a different prefix and is written out in full.
     */
    static final String PKG = "planet.music.reader.pro.player.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from setUp onward with META_CHANGED and PLAYSTATE_CHANGED intents; playList waits
     * until it is non-empty.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    TestLibrary lib;
    MusicService s;

    /**
     * The receiver is never unregistered, so it keeps adding every matching intent to the list
     * until the test ends.
     */
    static void listen(List<Intent> into, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** As in a new process: no statics from an earlier test, then the service restores its saved queue. */
    static MusicService start(TestLibrary lib) {
        // Closes and drops PlaylistStore's static database handle, so the next use opens a new
        // one, as it would in a new process.
        SQLiteOpenHelper old = ReflectionHelpers.getStaticField(PlaylistStore.class, "database");
        if (old != null) {
            old.close();
        }
        ReflectionHelpers.setStaticField(PlaylistStore.class, "database", null);
        // shuffleHistory is static and would otherwise carry shuffle picks from an earlier test in
        // the same JVM.
        ReflectionHelpers.<List<Integer>>getStaticField(MusicService.class, "shuffleHistory").clear();
        List<Intent> restored = new ArrayList<>();
        // Registered before the service is created, so a QUEUE_RELOADED sent during creation is
        // not missed.
        listen(restored, MusicService.QUEUE_RELOADED);
        MusicService service = lib.startService();
        await(service, () -> !restored.isEmpty());
        return service;
    }

    /**
     * The service must exist before bindToService, because startService hands its binder to the
     * binds that follow. The broadcast listener is registered after start, so broadcasts the
     * restore sent before that are not counted.
     */
    @Before
    public void setUp() {
        lib = TestLibrary.install();
        s = start(lib);
        listen(broadcasts, MusicService.META_CHANGED, MusicService.PLAYSTATE_CHANGED);
        MusicPlayer.bindToService(app, null);
        // Lets the bind complete so that MusicPlayer.service holds the binder before a test uses
        // it.
        TestLibrary.idle();
    }

    /** Advances the clock and lets the main looper and the service's handler threads run. */
    static void step(MusicService s, long ms) {
        // Moves the main looper's clock forward, then drains the two handler threads by their
        // field names. The short real sleep gives other threads time to post back, and the last
        // idle runs what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (String name : new String[]{"playbackThread", "dbThread"}) {
            shadowOf(ReflectionHelpers.<HandlerThread>getField(s, name).getLooper()).idle();
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds, for at most 20 s of real time (background threads run in real time). */
    static void await(MusicService s, BooleanSupplier condition) {
        // 20_000_000_000 ns is 20 s of real time; each round also moves the test clock 20 ms, so a
        // long wait also moves playback positions on.
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            step(s, 20);
        }
        // The message carries the title, playing flag and position, so a timeout shows where
        // playback stood.
        assertTrue(s.getCurrentTitle() + " playing " + s.isPlaying() + " at " + s.getPositionMs(), condition.getAsBoolean());
    }

    /**
     * Twelve steps of 50 ms move the clock 600 ms; used where a test checks that something did not
     * happen.
     */
    static void settle(MusicService s) {
        for (int i = 0; i < 12; i++) {
            step(s, 50);
        }
    }

    static MediaPlayer mediaPlayer(MusicService s) {
        // Reaches through the service's player wrapper to its current player. An IjkMediaPlayer
        // holds one more wrapper, read through its "player" field, before the Android MediaPlayer
        // whose shadow the tests read.
        Object player = getField(getField(s, "player"), "currentPlayer");
        return getField(player instanceof IjkMediaPlayer ? getField(player, "player") : player, "mediaPlayer");
    }

    /**
     * Maps library indexes to media store ids in order, e.g. ids(lib, 1, 0) gives {lib.ids[1],
     * lib.ids[0]}.
     */
    static long[] ids(TestLibrary lib, int... indexes) {
        long[] ids = new long[indexes.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = lib.ids[indexes[i]];
        }
        return ids;
    }

    /** Plays the library tracks at these indexes, from the first, as a list screen does. */
    void playList(int... indexes) {
        long[] ids = ids(lib, indexes);
        MusicPlayer.playAll(app, ids, 0, -1, NA, false);
        // Done only once the first id is current, the player is STARTED and at least one broadcast
        // came in.
        await(s, () -> ids[0] == s.getCurrentTrackId() && state() == STARTED && !broadcasts.isEmpty());
    }

    String title() {
        return s.getCurrentTitle();
    }

    ShadowMediaPlayer.State state() {
        return shadowOf(mediaPlayer(s)).getState();
    }

    void command(String action, BooleanSupplier then) {
        // Calls onStartCommand directly, with start id 1, instead of going through startService.
        s.onStartCommand(new Intent(action).setComponent(new ComponentName(app, MusicService.class)), 0, 1);
        await(s, then);
    }

    /** A transport command on the session's binder, as the system's session service sends it. */
    void session(String command) {
        // Calls the named transport method on the framework session's callback stub with a package
        // name, pid 0 and uid 0, as the session service would over the binder.
        MediaSessionCompat session = getField(s, "mediaSession");
        ReflectionHelpers.callInstanceMethod(getField(session.getMediaSession(), "mCbStub"), command,
                from(String.class, "system"), from(int.class, 0), from(int.class, 0));
    }

    @Test
    public void playAllOpensTheTrackBroadcastsAndNotifies() {
        // The queue is Harbour Lights then Blue Hour, starting at position 0, with the Album
        // shuffle source.
        MusicPlayer.playAll(app, ids(lib, 1, 0), 0, 1, AlbumArtUris.ShuffleSource.Album, false);
        // Two or more broadcasts are awaited because both a meta change and a play state change
        // are checked below.
        await(s, () -> s.isPlaying() && broadcasts.size() >= 2 && shadowOf(s).getLastForegroundNotification() != null);
        assertArrayEquals(ids(lib, 1, 0), s.getQueueIds());
        assertEquals(STARTED, state());
        assertEquals(DataSource.toDataSource(lib.path(1)), shadowOf(mediaPlayer(s)).getDataSource());
        for (String action : new String[]{MusicService.META_CHANGED, MusicService.PLAYSTATE_CHANGED}) {
            Intent sent = null;
            for (Intent i : broadcasts) {
                // Keeps the last intent of this action that carries a "song" extra, so the check
                // is on the latest state sent.
                sent = action.equals(i.getAction()) && i.hasExtra("song") ? i : sent;
            }
            // Both broadcasts must describe Harbour Lights (index 1) with its id and playing set
            // to true.
            assertEquals("Harbour Lights|Anna Vale|Night Roads|" + lib.ids[1] + "|true", sent.getStringExtra("track") + "|"
                    + sent.getStringExtra("artist") + "|" + sent.getStringExtra("album") + "|" + sent.getLongExtra("id", -1)
                    + "|" + sent.getBooleanExtra("playing", false));
        }

        RemoteViews content = shadowOf(s).getLastForegroundNotification().contentView;
        // Inflates the notification's RemoteViews into a throwaway parent to read its texts.
        View shown = content.apply(app, new FrameLayout(app));
        assertEquals("Harbour Lights", ((TextView) shown.findViewById(R.id.tv_text1)).getText().toString());
        assertEquals("Anna Vale", ((TextView) shown.findViewById(R.id.tv_text2)).getText().toString());
        String[] actions = {PKG + "togglepause", "fmusicplayer.musicapps.music.mp3player.next", PKG + "previous.force",
                PKG + "close_notification"};
        int[] buttons = {R.id.iv_play_pause, R.id.iv_next, R.id.iv_pre, R.id.iv_close};
        for (int i = 0; i < buttons.length; i++) {
            Intent tap = null;
            // Scans the RemoteViews action list for the click response on this button and takes
            // the intent saved in its PendingIntent; if there are several, the last one wins.
            for (Object action : ReflectionHelpers.<List<Object>>getField(content, "mActions")) {
                if (action.getClass().getSimpleName().equals("SetOnClickResponse") && (int) getField(action, "mViewId") == buttons[i]) {
                    tap = shadowOf(ReflectionHelpers.<PendingIntent>getField(getField(action, "mResponse"), "mPendingIntent")).getSavedIntent();
                }
            }
            assertEquals(actions[i], tap.getAction());
            // Each tap is addressed to MusicService itself, so it reaches onStartCommand.
            assertEquals(MusicService.class.getName(), tap.getComponent().getClassName());
        }
    }

    @Test
    public void controlsFromTheClientIntentsMediaButtonAndSession() {
        // The queue is Harbour Lights, Blue Hour, Static.
        playList(1, 0, 2);
        MusicPlayer.playOrPause();
        await(s, () -> !s.isPlaying() && state() == PAUSED);
        MusicPlayer.playOrPause();
        await(s, () -> s.isPlaying() && state() == STARTED);
        MusicPlayer.next(app);
        await(s, () -> "Blue Hour".equals(title()) && s.isPlaying());
        // A forced previous goes back one track. The unforced previous that follows, made from the
        // first track, lands on Static, the last one in the queue.
        MusicPlayer.previous(app, true);
        await(s, () -> "Harbour Lights".equals(title()));
        MusicPlayer.previous(app, false);
        await(s, () -> "Static".equals(title()) && state() == STARTED);
        MusicPlayer.seek(30000);
        // Seeking to 30000 is accepted up to 30200, since the clock keeps running while the test
        // waits.
        await(s, () -> Math.abs(MusicPlayer.position() - 30100) <= 100);

        command(PKG + "pause", () -> !s.isPlaying());
        command(PKG + "togglepause", s::isPlaying);
        // Next from Static, the last entry, wraps round to Harbour Lights.
        command("fmusicplayer.musicapps.music.mp3player.next", () -> "Harbour Lights".equals(title()));
        // the title changes before the track is opened: wait for it to play, or the open undoes the stop
        command(PKG + "previous", () -> "Static".equals(title()) && state() == STARTED);
        // Stop both pauses playback and moves the position back to 0.
        command(PKG + "stop", () -> !s.isPlaying() && MusicPlayer.position() == 0);

        // Cleared so that the next started service read below is the one the media button receiver
        // asked for.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent fromButton = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "musicservicecommand", fromButton.getAction());
        // The recorded start request is not run by itself, so the test passes it to
        // onStartCommand.
        s.onStartCommand(fromButton, 0, 2);
        // After the stop, play/pause resumes the same track, Static.
        await(s, () -> s.isPlaying() && "Static".equals(title()));

        // onNext from Static wraps round to Harbour Lights.
        session("onNext");
        await(s, () -> "Harbour Lights".equals(title()) && state() == STARTED);
        session("onPause");
        await(s, () -> !s.isPlaying());
    }

    @Test
    public void repeatAndShuffleActionsDecideTheEndOfATrack() {
        playList(1, 0);
        // After playList the first repeat press sets REPEAT_CURRENT, so a completion restarts
        // Harbour Lights near 0 ms.
        command(PKG + "repeat", () -> s.getRepeatMode() == MusicService.REPEAT_CURRENT);
        shadowOf(mediaPlayer(s)).invokeCompletionListener();
        await(s, () -> s.getPositionMs() < 1000 && state() == STARTED);
        assertEquals("Harbour Lights", title());

        // Pressed again, repeat turns off, so the track end now moves on to the next track.
        command(PKG + "repeat", () -> s.getRepeatMode() == MusicService.REPEAT_NONE);
        // Harbour Lights lasts 240 s and has just restarted. 236 s here, plus the seconds the
        // await adds, carry the shadow to the track's end, where it completes on its own.
        step(s, 236000);
        await(s, () -> "Blue Hour".equals(title()) && state() == STARTED);

        // With shuffle on, the completion of Blue Hour moves to Harbour Lights, the only other
        // track. With both tracks played and repeat off, the next completion stops playback.
        command(PKG + "shuffle", () -> s.getShuffleMode() == MusicService.SHUFFLE_NORMAL);
        shadowOf(mediaPlayer(s)).invokeCompletionListener();
        await(s, () -> "Harbour Lights".equals(title()) && state() == STARTED);
        shadowOf(mediaPlayer(s)).invokeCompletionListener();
        await(s, () -> !s.isPlaying());
        command(PKG + "shuffle", () -> s.getShuffleMode() == MusicService.SHUFFLE_NONE);
    }

    @Test
    public void queueEditsThroughTheBinder() throws Exception {
        playList(1, 0, 2);
        IMusicService binder = MusicPlayer.service;
        // Enqueuing Zephyr with action 2 places it right after the playing track: 1, 3, 0, 2.
        binder.enqueue(ids(lib, 3), 2, -1, NA.value);
        assertArrayEquals(ids(lib, 1, 3, 0, 2), s.getQueueIds());
        // Moving the playing track from 0 to 3 gives 3, 0, 2, 1, and the queue position follows it
        // to 3.
        MusicPlayer.moveQueueItem(0, 3);
        assertArrayEquals(ids(lib, 3, 0, 2, 1), s.getQueueIds());
        assertEquals(3, s.getQueuePosition());
        binder.setQueuePosition(1);
        await(s, () -> "Blue Hour".equals(title()) && s.isPlaying());
        // Returns the number of entries removed. Removing Zephyr, which lies before the playing
        // track, shifts the position from 1 to 0 and leaves 0, 2, 1.
        assertEquals(1, binder.removeTrack(lib.ids[3]));
        assertEquals(0, s.getQueuePosition());
        // Removes only when the id sits at that position: Static is at 1, not 0.
        assertFalse(binder.removeTrackAt(lib.ids[2], 0));
        assertTrue(binder.removeTrackAt(lib.ids[2], 1));
        assertArrayEquals(ids(lib, 0, 1), s.getQueueIds());
        // Removing the range 0..0 drops the playing Blue Hour, so playback moves on to Harbour
        // Lights, the only entry left.
        assertEquals(1, binder.removeQueueRange(0, 0));
        await(s, () -> "Harbour Lights".equals(title()) && s.isPlaying());
        assertArrayEquals(ids(lib, 1), s.getQueueIds());
    }

    @Test
    public void queuePositionAndModesComeBackWithANewService() throws Exception {
        playList(1, 0, 2);
        MusicPlayer.next(app);
        await(s, () -> "Blue Hour".equals(title()) && state() == STARTED);
        MusicPlayer.playOrPause();
        await(s, () -> state() == PAUSED);
        MusicPlayer.seek(42000);
        await(s, () -> MusicPlayer.position() == 42000);
        MusicPlayer.service.setRepeatMode(MusicService.REPEAT_ALL);
        MusicPlayer.service.setShuffleMode(MusicService.SHUFFLE_NORMAL);
        // Unbinding while paused is what leads the await below to see the queue, seek position and
        // shuffle mode written to the "Service" preferences.
        s.onUnbind(new Intent(app, MusicService.class));
        SharedPreferences prefs = app.getSharedPreferences("Service", Context.MODE_PRIVATE);
        await(s, () -> PlaylistStore.getInstance().loadQueue(app).size() == 3 && prefs.getLong("seekpos", 0) == 42000
                && prefs.getInt("shufflemode", 0) == MusicService.SHUFFLE_NORMAL);
        s.onDestroy();

        // start clears the statics again, so the new service can only learn the state from what
        // was saved.
        MusicService again = start(lib);
        await(again, () -> again.getQueueSize() == 3 && again.getPositionMs() == 42000
                && again.getShuffleMode() == MusicService.SHUFFLE_NORMAL);
        assertArrayEquals(ids(lib, 1, 0, 2), again.getQueueIds());
        assertEquals(1, again.getQueuePosition());
        assertEquals("Blue Hour", again.getCurrentTitle());
        assertEquals(MusicService.REPEAT_ALL, again.getRepeatMode());
        assertFalse(again.isPlaying());
    }

    @Test
    public void sleepTimerPausesAfterItsTimeOrAtTheTrackEndAndZeroCancels() throws Exception {
        playList(1, 0);
        IMusicService binder = MusicPlayer.service;
        // After 500 ms of the 1500 ms timer, playback must still run; the await then lets the
        // timer pause it.
        binder.setSleepTimer(1500);
        step(s, 500);
        assertTrue(s.isPlaying());
        await(s, () -> !s.isPlaying() && state() == PAUSED);

        MusicPlayer.playOrPause();
        await(s, () -> state() == STARTED);
        // Setting 0 cancels the 1000 ms timer. The real sleep and settle both wait past 1000 ms,
        // and playback must still run.
        binder.setSleepTimer(1000);
        binder.setSleepTimer(0);
        Thread.sleep(1100);
        settle(s);
        assertTrue(s.isPlaying());

        // Starts 3 s before the end of the track. -1 asks for a pause at the track end, so
        // playback still runs after 1 s and stops only when the track ends.
        MusicPlayer.seek(s.getDurationMs() - 3000);
        binder.setSleepTimer(-1);
        step(s, 1000);
        assertTrue(s.isPlaying());
        await(s, () -> !s.isPlaying());
    }

    @Test
    public void interruptionsPauseResumeDuckLockAndShutDown() {
        playList(1, 0);
        // A headset unplug, state 0, must pause playback.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await(s, () -> !s.isPlaying());

        MusicPlayer.playOrPause();
        await(s, () -> state() == STARTED);
        // The listener the service gave with its latest focus request, called directly below to
        // fake focus changes.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await(s, () -> !s.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus resumes playback at full volume, 1.
        await(s, () -> s.isPlaying() && shadowOf(mediaPlayer(s)).getLeftVolume() == 1f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss lowers the volume to 0.2 but keeps playing.
        await(s, () -> Math.abs(shadowOf(mediaPlayer(s)).getLeftVolume() - 0.2f) < 0.001f);
        assertTrue(s.isPlaying());

        // Turning the screen off while playing starts the lock screen activity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        MusicPlayer.playOrPause();
        await(s, () -> !s.isPlaying());
        s.onUnbind(new Intent(app, MusicService.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Unbinding while paused schedules a shutdown 300000 ms (5 min) ahead on the
        // elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.getTriggerAtMs());
        Intent shutdown = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PKG + "shutdown", shutdown.getAction());
        // The alarm does not fire by itself, so its intent is delivered by hand, with start id 3.
        s.onStartCommand(shutdown, 0, 3);
        await(s, () -> shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void aDeadMediaServerOrRefusedFocusLeavesNoPlaybackReported() {
        playList(1, 0);
        List<Intent> errors = new ArrayList<>();
        listen(errors, MusicService.TRACK_ERROR);
        // Error code 100 is MediaPlayer.MEDIA_ERROR_SERVER_DIED. The service names the failed
        // track in TRACK_ERROR, drops it from the queue and goes on to the next track.
        shadowOf(mediaPlayer(s)).invokeErrorListener(100, 0);
        await(s, () -> !errors.isEmpty());
        assertEquals("Harbour Lights", errors.get(0).getStringExtra("trackname"));
        assertArrayEquals(ids(lib, 0), s.getQueueIds());

        await(s, () -> "Blue Hour".equals(title()) && state() == STARTED);
        MusicPlayer.playOrPause();
        await(s, () -> state() == PAUSED);
        // The next focus request is refused, so the play/pause below must leave the player paused;
        // settle gives it time to go wrong.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        MusicPlayer.playOrPause();
        settle(s);
        assertFalse(s.isPlaying());
        assertEquals(PAUSED, state());
    }

    @Test
    public void aFinishedTrackIsScrobbledOnlyWithASession() throws Exception {
        LastFmStandInServer server = new LastFmStandInServer().start();
        try {
            // Points the Last.fm client at the local server, so scrobbles can be read back from
            // it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LastFmClient.PREF_BASE_URL, server.baseUrl()).commit();
            playList(1, 0);
            // The first completion happens before any user session is stored, so only the second,
            // of Blue Hour, may scrobble.
            shadowOf(mediaPlayer(s)).invokeCompletionListener();
            await(s, () -> "Blue Hour".equals(title()) && state() == STARTED);
            LastfmUserSession.store(app, "anna", "session-1");
            shadowOf(mediaPlayer(s)).invokeCompletionListener();
            await(s, () -> !server.scrobbles().isEmpty());
            assertEquals(1, server.scrobbles().size());
            assertEquals("Blue Hour", server.scrobbles().get(0).get("track"));
            assertEquals("Anna Vale", server.scrobbles().get(0).get("artist"));
            assertEquals("session-1", server.scrobbles().get(0).get("sk"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
