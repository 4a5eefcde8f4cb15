/*
 * Robolectric tests of the lock screen activity. The service starts the activity when the screen
 * goes off during playback; the activity shows the song, its duration, a progress bar and blurred
 * cover art, and sends play/pause, next and previous. Further tests cover the seek bar, the
 * conditions under which the activity opens, the ways it closes, and the menu that turns it off.
 * setUp installs the library, creates the service and locks the keyguard; only tests that call
 * play() bind the client. The helpers move the main looper's clock 20 ms and sleep 20 ms of real
 * time per round, so that work on other threads and the service's delayed broadcasts can reach the
 * activity.
 */
package planet.music.reader.pro.player.activities;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;
import musicplayer.musicapps.music.mp3player.utils.BackupPrefs;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.TestLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    private Application app;
    private TestLibrary library;
    private KeyguardManager keyguard;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        library = TestLibrary.install();
        library.startService();
        keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        // MusicPlayer.service is static and may still hold a binder from an earlier test; clearing
        // it makes play() wait for a new bind.
        MusicPlayer.service = null;
    }

    @Test
    public void screenOffWhilePlayingShowsTheSongAndItsControls() throws Exception {
        play();
        // A 300x300 PNG written to the cache and set as the album art of the playing song's album.
        File cover = new File(app.getCacheDir(), "cover.png");
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", cover);
        library.store.setAlbumArt(AlbumUtils.currentSong.albumId, cover.getPath());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from a non-activity context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        ImageView art = activity.findViewById(R.id.iv_album_art);
        ImageView background = activity.findViewById(R.id.iv_bg);
        // Glide loads the cover and the background off the main thread, so the test waits for both
        // drawables.
        until(() -> art.getDrawable() instanceof GlideBitmapDrawable && background.getDrawable() != null);

        // The title is shown as "title - artist"; 185 s is formatted as 3:05, and the bar's
        // maximum is the duration in ms.
        assertEquals("Blue Hour - Anna Vale", text(activity, R.id.tv_song_title));
        assertEquals("3:05", text(activity, R.id.tv_song_duration));
        SeekBar bar = activity.findViewById(R.id.sb_song_progress);
        assertEquals(185000, bar.getMax());
        assertTrue(art.getDrawable() instanceof GlideBitmapDrawable);
        // the cover, cut to 128 px and scaled down by 2 for the blur
        assertEquals(64, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        ImageView playPause = activity.findViewById(R.id.iv_btn_play_pause);
        assertEquals(R.drawable.ic_lock_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Moves the test clock 3 s on, so the progress timer can report at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        until(() -> bar.getProgress() >= 3000);
        assertTrue(bar.getProgress() >= 3000);
        // the bar follows the player every half second (real time) while the test clock runs on
        until(() -> Math.abs(bar.getProgress() - MusicPlayer.position()) < 500);
        assertTrue(Math.abs(bar.getProgress() - MusicPlayer.position()) < 500);

        activity.findViewById(R.id.iv_btn_next).performClick();
        until(() -> text(activity, R.id.tv_song_title).startsWith("Harbour"));
        assertEquals("Harbour Lights - Anna Vale", text(activity, R.id.tv_song_title));
        activity.findViewById(R.id.iv_btn_pre).performClick();
        until(() -> text(activity, R.id.tv_song_title).startsWith("Blue"));
        assertEquals("Blue Hour - Anna Vale", text(activity, R.id.tv_song_title));
        playPause.performClick();
        // AlbumUtils.isPlaying changes only once the service's play state change reaches the app;
        // after that the button shows the play icon.
        until(() -> !AlbumUtils.isPlaying);
        assertFalse(MusicPlayer.service.isPlaying());
        assertEquals(R.drawable.ic_lock_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekBarSeeksOnlyOnTheUsersChanges() throws Exception {
        play();
        LockScreenActivity activity = launch().get();
        SeekBar bar = activity.findViewById(R.id.sb_song_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();

        // A change not made by the user (fromUser false) must not seek, so the position stays
        // under 10 s.
        listener.onProgressChanged(bar, 90000, false);
        settle();
        assertTrue(MusicPlayer.position() < 10000);

        // A full touch sequence with fromUser true seeks to 60000, and the position must land
        // within a second of it.
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, 60000, true);
        listener.onStopTrackingTouch(bar);
        until(() -> MusicPlayer.position() >= 60000);
        long position = MusicPlayer.position();
        assertTrue(position >= 60000 && position < 61000);
        // shown at once, then followed by the progress timer while the test clock runs on
        until(() -> text(activity, R.id.tv_song_position).startsWith("1:0"));
        assertTrue(text(activity, R.id.tv_song_position).startsWith("1:0"));
    }

    @Test
    public void opensOnlyWhenEnabledAndLocked() {
        // With the keyguard unlocked, the activity finishes at once and opens MainActivity.
        shadowOf(keyguard).setKeyguardLocked(false);
        LockScreenActivity activity = launch().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(keyguard).setKeyguardLocked(true);
        // With the lock screen turned off, it finishes before showing its layout and starts
        // nothing.
        BackupPrefs.getInstance(app).disableLockScreen();
        activity = launch().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.drawer_layout));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closesWhenTheDrawerClosesTheUserUnlocksOrThePlayerGoesIdle() {
        ActivityController<LockScreenActivity> controller = launch();
        ((DrawerLayout) controller.get().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.END, false);
        assertTrue(controller.get().isFinishing());
        controller.destroy();

        controller = launch();
        // A secure keyguard and a USER_PRESENT broadcast must also finish it.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        until(controller.get()::isFinishing);
        assertTrue(controller.get().isFinishing());
        controller.destroy();

        // screen off while not playing: the service sends MSG_PLAYER_IDLE (8192) to its clients
        controller = launch();
        assertFalse(controller.get().isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        until(controller.get()::isFinishing);
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void menuTurnsTheLockScreenOffAfterConfirmation() {
        LockScreenActivity activity = launch().get();
        activity.findViewById(R.id.iv_popup_menu).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        settle();
        assertTrue(BackupPrefs.getInstance(app).isLockScreenEnabled());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.iv_popup_menu).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertFalse(BackupPrefs.getInstance(app).isLockScreenEnabled());
        assertTrue(activity.isFinishing());
    }

    private void play() {
        AlbumUtils.init(); // done by the app's first screen
        MusicPlayer.bindToService(app, null);
        // bindToService returns before the binder arrives, so the test waits for it before
        // playing.
        until(() -> MusicPlayer.service != null);
        MusicPlayer.playAll(app, library.ids, 0, -1, AlbumArtUris.ShuffleSource.NA, false);
        until(() -> AlbumUtils.isPlaying && AlbumUtils.currentSong != null);
    }

    /** Lets the service's delayed broadcasts (200 ms) go out and the app take them in. */
    private static void settle() {
        // The condition is never true, so all 15 rounds run: 300 ms on the clock, past the 200 ms
        // delay.
        until(() -> false, 15);
    }

    /** Runs the clock and the main looper until the condition holds, for 2 s at most. */
    private static void until(BooleanSupplier condition) {
        // 100 rounds of 20 ms make the 2 s on the clock, with as much real time slept.
        until(condition, 100);
    }

    private static void until(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static ActivityController<LockScreenActivity> launch() {
        // setup runs the activity through create, start and resume; settle then lets the service's
        // broadcasts arrive.
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        settle();
        return controller;
    }

    private static String text(LockScreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
