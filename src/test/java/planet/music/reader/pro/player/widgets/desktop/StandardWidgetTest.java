/*
 * Checks that MusicService's broadcasts reach the two desktop widget providers, and that the jobs
 * the providers enqueue draw both widgets. Two shadows make this observable. WidgetHost passes
 * provider-wide updates on to each placed widget. RecordingJobs copies every enqueued job's
 * intent, so runJobs can call the matching JobIntentService's onHandleWork itself on a worker
 * thread while pumping the main looper. setUp resets JobIntentService's static enqueuer map, the
 * recorded work and the favourites, then places one big widget and one 4x1 widget. The tests send
 * broadcasts, call runJobs and read the drawn views back through ShadowAppWidgetManager.
 */
package planet.music.reader.pro.player.widgets.desktop;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import planet.music.reader.pro.player.MusicService;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.TestLibrary;
import planet.music.reader.pro.player.activities.MainActivity;
import planet.music.reader.pro.player.receiver.ToggleFavouriteReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's broadcasts reach the widget providers, whose jobs draw the widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandardWidgetTest.WidgetHost.class, StandardWidgetTest.RecordingJobs.class})
public class StandardWidgetTest {

    /** The host's widget service: an update for a provider goes to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * The provider's current widget ids are looked up and each one receives the same views
         * through the shadow's per-id update, so getViewFor sees updates sent by provider.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** JobScheduler keeps the enqueued work, so the test can run it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl")
    public static class RecordingJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * The list is static and shared by every test in the JVM, so setUp clears it. Each entry
         * is the work intent with its component set to the job's service, and runJobs uses that
         * component to choose the service class.
         */
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // The work intent is copied before its component is set, so the work item handed to
            // the scheduler is left as it was.
            WORK.add(new Intent(work.getIntent()).setComponent(job.getService()));
            // The job still goes to the shadow scheduler, so the return value and the scheduler's
            // own records stay as they would be.
            return super.enqueue(job, work);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private TestLibrary lib;
    private ShadowAppWidgetManager widgets;
    private int big, small;

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps each service's JobScheduler from the first enqueue, as one process would
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        RecordingJobs.WORK.clear();
        lib = TestLibrary.install();
        FavouriteQuery.clearFavourites(app);  // the app's database outlives a test
        // The shadow is used both to place widgets and to read their drawn views back.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // big and small hold the placed widget ids, and each widget is created with its own
        // provider's layout.
        big = widgets.createWidget(StandardWidget.class, R.layout.widget_standard);
        small = widgets.createWidget(StandardWidget4x1.class, R.layout.widget_standard_4x1);
    }

    @Test
    public void playingTrackIsDrawnWithItsControls() throws Exception {
        // placing a widget asks the service for its state
        Intent refresh = shadowOf(app).getNextStartedService();
        // The refresh asks MusicService for its state and carries "Widget" as its Sender extra.
        assertEquals(MusicService.REFRESH, refresh.getAction());
        assertEquals("Widget", refresh.getStringExtra("Sender"));
        assertEquals(MusicService.class.getName(), refresh.getComponent().getClassName());
        // The art is set for album id 1, the id that track() gives tracks 0 and 1.
        lib.store.setAlbumArt(1, png());  // album "Night Roads"
        lib.startService();
        // Binding makes MusicPlayer's calls below reach the started service.
        MusicPlayer.bindToService(app, null);
        TestLibrary.idle();
        // All the library ids are queued and playback starts at position 1, whose title "Harbour
        // Lights" the widgets must then show.
        MusicPlayer.playAll(app, lib.ids, 1, -1, AlbumArtUris.ShuffleSource.NA, false);
        // The jobs caused by starting playback are run and thrown away, so the next runJobs
        // returns only the work caused by the refresh.
        runJobs();

        // the placed widgets' REFRESH reaches the service, whose answer goes to both widgets' jobs
        lib.service.onStartCommand(refresh, 0, 1);
        // Android O and later reject a foreground notification without a channel
        Notification foreground = shadowOf(lib.service).getLastForegroundNotification();
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(foreground.getChannelId()));
        // Each job is reduced to its short service class name and its track extra, which shows
        // that both services got the same track.
        List<String> jobs = new ArrayList<>();
        for (Intent w : runJobs()) {
            jobs.add(w.getComponent().getShortClassName() + ":" + w.getStringExtra("track"));
        }
        assertTrue(jobs.contains(".widgets.desktop.StandardWidgetIntentService:Harbour Lights"));
        assertTrue(jobs.contains(".widgets.desktop.StandardWidget4x1Service:Harbour Lights"));
        // Clearing the started services makes clickService's getNextStartedService return only
        // what the taps below start.
        shadowOf(app).clearStartedServices();
        View v = widgets.getViewFor(big);
        assertEquals("Harbour Lights", text(v, R.id.textView_title));
        // The subtitle is the artist and the album joined by " - ".
        assertEquals("Anna Vale - Night Roads", text(v, R.id.textView_subtitle));
        assertEquals(R.drawable.icon_pause_big_vector, icon(v, R.id.image_playpause));
        assertEquals(R.drawable.icon_favourite_vector, icon(v, R.id.image_favourite));
        assertTrue(((ImageView) v.findViewById(R.id.imageView_cover)).getDrawable() instanceof BitmapDrawable);
        // clickService joins the short class name and the action with no separator, so each
        // expected string is ".MusicService" followed by the action.
        assertEquals(".MusicServiceplanet.music.reader.pro.player.previous.force", clickService(v, R.id.image_prev));
        assertEquals(".MusicServicefmusicplayer.musicapps.music.mp3player.next", clickService(v, R.id.image_next));
        assertEquals(".MusicServiceplanet.music.reader.pro.player.togglepause", clickService(v, R.id.image_playpause));
        // a widget in the background may start the service only in the foreground, on Android O and later
        String[] taps = {"fmusicplayer.musicapps.music.mp3player.next", "planet.music.reader.pro.player.previous.force",
                "planet.music.reader.pro.player.togglepause"};
        // Each action is looked up with FLAG_NO_CREATE under request code i + 1: 1 for next, 2 for
        // previous and 3 for play-pause. It must exist as a foreground-service pending intent and
        // not as a plain service one.
        for (int i = 0; i < taps.length; i++) {
            Intent tap = new Intent(app, MusicService.class).setAction(taps[i]);
            assertNull(taps[i], PendingIntent.getService(app, i + 1, tap, PendingIntent.FLAG_NO_CREATE));
            assertNotNull(taps[i], PendingIntent.getForegroundService(app, i + 1, tap, PendingIntent.FLAG_NO_CREATE));
        }
        // Both the queue button and the cover open MainActivity.
        for (int id : new int[]{R.id.image_playqueue, R.id.imageView_cover}) {
            v.findViewById(id).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // The favourite tap sends a broadcast; the latest broadcast is checked, and it must carry
        // the path of the playing track 1.
        v.findViewById(R.id.image_favourite).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent favourite = sent.get(sent.size() - 1);
        assertEquals(ToggleFavouriteReceiver.ACTION_TOGGLE_FAVOURITE, favourite.getAction());
        assertEquals(lib.path(1), favourite.getStringExtra("path"));

        // The small widget is drawn from the same state as the big one.
        View s = widgets.getViewFor(small);
        assertEquals("Harbour Lights", text(s, R.id.textView_title));
        assertEquals(R.drawable.icon_pause_big_vector, icon(s, R.id.image_playpause));
        assertTrue(((ImageView) s.findViewById(R.id.imageView_cover)).getDrawable() instanceof BitmapDrawable);
        assertEquals(".MusicServicefmusicplayer.musicapps.music.mp3player.next", clickService(s, R.id.image_next));
    }

    @Test
    public void favouriteTapTogglesTheTrackAndRedraws() throws Exception {
        // Track 0 is announced as playing, so the widgets have a path for the favourite toggle.
        broadcast(MusicService.META_CHANGED, track(0, true));
        runJobs();
        // The tap reaches ToggleFavouriteReceiver, and the redraw jobs it causes are run next.
        widgets.getViewFor(big).findViewById(R.id.image_favourite).performClick();
        runJobs();
        assertTrue(FavouriteQuery.isFavourite(app, lib.path(0)));
        assertEquals(R.drawable.icon_favourite_added_vector, icon(widgets.getViewFor(big), R.id.image_favourite));
        assertEquals(R.drawable.icon_favourite_added_vector, icon(widgets.getViewFor(small), R.id.image_favourite));

        // A tap on the other widget toggles the favourite back, so both widgets act on one shared
        // favourite state.
        widgets.getViewFor(small).findViewById(R.id.image_favourite).performClick();
        runJobs();
        assertFalse(FavouriteQuery.isFavourite(app, lib.path(0)));
        assertEquals(R.drawable.icon_favourite_vector, icon(widgets.getViewFor(big), R.id.image_favourite));
        assertEquals(R.drawable.icon_favourite_vector, icon(widgets.getViewFor(small), R.id.image_favourite));
    }

    @Test
    public void missingExtrasKeepDefaults() throws Exception {
        // no extras: the widgets are left as placed
        broadcast(MusicService.PLAYSTATE_CHANGED, new Intent());
        runJobs();
        assertNull(((ImageView) widgets.getViewFor(big).findViewById(R.id.image_playpause)).getDrawable());

        // no "track", no album, album id -1: layout title, artist alone, play icon, default backgrounds
        broadcast(MusicService.META_CHANGED, new Intent().putExtra("artist", "Ben Okoro")
                .putExtra("album", "").putExtra("albumid", -1L));
        runJobs();
        View v = widgets.getViewFor(big);
        assertEquals(app.getString(R.string.app_name), text(v, R.id.textView_title));
        assertEquals("Ben Okoro", text(v, R.id.textView_subtitle));
        assertEquals(R.drawable.icon_play_big_vector, icon(v, R.id.image_playpause));
        assertEquals(R.drawable.widget_big_bg, icon(v, R.id.imageView_cover));
        assertEquals(R.drawable.stand_widget4x1_bg, icon(widgets.getViewFor(small), R.id.imageView_cover));

        // an album without art: the load fails and the default background stays
        broadcast(MusicService.META_CHANGED, track(2, false));
        runJobs();
        assertEquals(R.drawable.widget_big_bg, icon(widgets.getViewFor(big), R.id.imageView_cover));
        assertEquals("Static", text(widgets.getViewFor(big), R.id.textView_title));

        // a toggle without a track changes nothing and redraws nothing
        app.sendBroadcast(new Intent(ToggleFavouriteReceiver.ACTION_TOGGLE_FAVOURITE).setPackage(app.getPackageName()));
        TestLibrary.idle();
        // No job was enqueued at all, which shows nothing was redrawn.
        assertTrue(RecordingJobs.WORK.isEmpty());
        assertTrue(FavouriteQuery.getPaths(FavouriteQuery.getFavouritesId(app)).isEmpty());
    }

    @Test
    public void blueThemeIcons() throws Exception {
        // commit() makes the blue-theme flag visible to the jobs run below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("blue_theme", true).commit();
        // Track 2 is made a favourite first, so the favourite icon is the added variant.
        FavouriteQuery.addToPlaylist(FavouriteQuery.getFavouritesId(app), Collections.singletonList(lib.path(2)));
        broadcast(MusicService.META_CHANGED, track(2, true));
        runJobs();
        for (View v : new View[]{widgets.getViewFor(big), widgets.getViewFor(small)}) {
            assertEquals(R.drawable.icon_pause_big_vector_blue, icon(v, R.id.image_playpause));
            assertEquals(R.drawable.icon_favourite_added_vector_blue, icon(v, R.id.image_favourite));
        }
        // playing=false switches both widgets to the play icon.
        broadcast(MusicService.PLAYSTATE_CHANGED, track(2, false));
        runJobs();
        assertEquals(R.drawable.icon_play_big_vector_blue, icon(widgets.getViewFor(big), R.id.image_playpause));
        assertEquals(R.drawable.icon_play_big_vector_blue, icon(widgets.getViewFor(small), R.id.image_playpause));
    }

    /** MusicService's broadcast extras for track i. */
    private Intent track(int i, boolean playing) {
        // Album ids are mapped by index: tracks 0 and 1 get 1, track 2 gets 2, and all later
        // tracks get 3. For example, track(1, true) carries albumid 1 together with track 1's
        // path.
        Object[] t = TestLibrary.TRACKS[i];
        return new Intent().putExtra("id", lib.ids[i]).putExtra("track", (String) t[0])
                .putExtra("artist", (String) t[1]).putExtra("album", (String) t[2])
                .putExtra("albumid", i < 2 ? 1L : i == 2 ? 2L : 3L).putExtra("playing", playing)
                .putExtra("path", lib.path(i));
    }

    private void broadcast(String action, Intent extras) {
        // setPackage limits delivery to this app's receivers, and idling lets them run before the
        // caller goes on.
        app.sendBroadcast(extras.setAction(action).setPackage(app.getPackageName()));
        TestLibrary.idle();
    }

    /** Lets the service's delayed broadcasts go out, then runs each job on a worker thread. */
    private List<Intent> runJobs() throws Exception {
        // Five rounds of 100 ms looper time plus a 20 ms real sleep release the service's delayed
        // broadcasts and give other threads time to post.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        TestLibrary.idle();
        // The list is copied and then cleared, so jobs enqueued while these run are left for the
        // next call.
        List<Intent> work = new ArrayList<>(RecordingJobs.WORK);
        RecordingJobs.WORK.clear();
        for (Intent w : work) {
            // The service class is chosen from the suffix of the recorded component's class name.
            boolean small = w.getComponent().getClassName().endsWith("4x1Service");
            Class<? extends JobIntentService> type = small ? StandardWidget4x1Service.class : StandardWidgetIntentService.class;
            // The service is created through Robolectric, so onHandleWork runs with a real
            // context.
            JobIntentService service = Robolectric.buildService(type).create().get();
            // onHandleWork runs off the main thread, as it would under JobIntentService; the loop
            // below pumps the main looper so anything the job posts there can run.
            Thread worker = new Thread(() -> {
                if (small) ((StandardWidget4x1Service) service).onHandleWork(w);
                else ((StandardWidgetIntentService) service).onHandleWork(w);
            });
            worker.start();
            // The loop runs at most 500 rounds of idle plus a 10 ms join, about 5 s, and a job
            // still running after that fails the assertion below.
            for (int i = 0; i < 500 && worker.isAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(10);
            }
            assertFalse(worker.isAlive());
        }
        return work;
    }

    private String clickService(View widget, int id) {
        widget.findViewById(id).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // The short class name and the action are concatenated with no separator.
        return started.getComponent().getShortClassName() + started.getAction();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static int icon(View widget, int id) {
        // The result is the resource id the shadow recorded as the source of the drawable.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // Writes a 64 by 64 PNG into the cache directory and returns its path, for use as album art.
    private String png() throws Exception {
        File file = new File(app.getCacheDir(), "cover.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
