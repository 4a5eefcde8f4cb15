package planet.music.reader.pro.player;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import planet.music.reader.pro.player.host.MediaStoreHost;
import planet.music.reader.pro.player.host.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests: a stand-in media store with a small library, storage permission,
 * and the MediaPlayer shadow told each track's duration.
 */
public final class TestLibrary {

    /** title, artist, album, track number, year, duration in seconds. */
    public static final Object[][] TRACKS = {
            {"Blue Hour", "Anna Vale", "Night Roads", 2, 2019, 185},
            {"Harbour Lights", "Anna Vale", "Night Roads", 1, 2019, 240},
            {"Static", "Anna Vale", "Signals", 1, 2021, 200},
            {"Zephyr", "Ben Okoro", "Open Air", 1, 2015, 150},
    };

    public final MediaStoreStandIn store;
    public final Object[][] tracks;
    public final long[] ids;
    public MusicService service;

    private TestLibrary(Object[][] tracks) {
        this.tracks = tracks;
        ids = new long[tracks.length];
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        store = MediaStoreHost.install(app);
        for (int i = 0; i < tracks.length; i++) {
            Object[] t = tracks[i];
            long durationMs = (Integer) t[5] * 1000L;
            String path = "/sdcard/Music/" + t[0] + ".mp3";
            ids[i] = store.addTrack((String) t[0], (String) t[1], (String) t[2], (Integer) t[3], (Integer) t[4],
                    durationMs, path);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) durationMs, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids[i]).toString()), info);
        }
    }

    public static TestLibrary install() {
        return new TestLibrary(TRACKS);
    }

    /** The same with another track list: rows of title, artist, album, track, year, seconds. */
    public static TestLibrary install(Object[][] tracks) {
        return new TestLibrary(tracks);
    }

    /**
     * Creates MusicService as Android would for the app's first bind, and hands its binder to
     * the binds that follow.
     */
    public MusicService startService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        idle();
        return service;
    }

    /** Runs the main looper until the background work the app started has come back to it. */
    public static void idle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the main looper, its clock moving on, until done or after rounds of 20 ms. */
    public static void idleUntil(BooleanSupplier done, int rounds) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The non-empty texts that the view and its children show, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    public String path(int index) {
        return "/sdcard/Music/" + tracks[index][0] + ".mp3";
    }
}
