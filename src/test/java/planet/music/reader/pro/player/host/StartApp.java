package planet.music.reader.pro.player.host;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import musicplayer.musicapps.music.mp3player.lastfmapi.LastFmClient;
import planet.music.reader.pro.player.TestLibrary;
import planet.music.reader.pro.player.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the host's part only. Fills the stand-in media store from a track list
 * (-Dstart.tracks=FILE, else start-tracks.txt; lines title|artist|album|track|year|seconds),
 * tells the MediaPlayer shadow the durations, serves the artists from the Last.fm stand-in, binds
 * the service, launches MainActivity, grants the storage permission it asks for and writes what
 * the screen shows to target/start/.
 * Not part of the test run: surefire excludes it unless named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Object[][] tracks = readTracks();
        TestLibrary library = TestLibrary.install(tracks);
        LastFmStandInServer server = new LastFmStandInServer();
        // Field 1 of each track is its artist; there is one addArtist call per track, so an artist
        // with several tracks is added several times.
        for (Object[] track : tracks) {
            server.addArtist((String) track[1]);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Denying first makes the activity request the permission during setup, so the grant below
        // reaches it through the same request callback.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LastFmClient.PREF_BASE_URL, server.start().baseUrl()).commit();
        library.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // When the activity asked for nothing, request is null and the grant is skipped.
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // There is one PERMISSION_GRANTED for each requested permission, so the result array
            // matches the permission array in length and order.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Fifty rounds of 20 ms looper time plus a 10 ms real sleep give about 1 s of main-thread
        // time, and at least 0.5 s of wall time for worker threads to post their results.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }

        View decor = activity.getWindow().getDecorView();
        // The list holds the texts gathered from the whole decor view tree, and the same list goes
        // to the file and to the console.
        List<String> texts = TestLibrary.texts(decor);
        // The path is relative, so it resolves against the working directory of the test run.
        File dir = new File("target/start");
        dir.mkdirs();
        Files.write(new File(dir, "screen.txt").toPath(), texts, StandardCharsets.UTF_8);
        System.out.println("Screen text:\n" + String.join("\n", texts));
        // The size comes from the laid-out decor view on the 360 by 640 dp xhdpi screen set in
        // Config; NATIVE graphics mode lets draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen image: " + new File(dir, "screen.png").getAbsolutePath());
        server.stop();
    }

    /**
     * The line format is title|artist|album|track|year|seconds. Lines that split into a number of
     * fields other than six, or that start with '#', are skipped. The three numeric fields are
     * trimmed before parsing, and a value that is not a number throws NumberFormatException. The
     * text fields keep their spaces.
     */
    private static Object[][] readTracks() throws Exception {
        String file = System.getProperty("start.tracks");
        List<Object[]> tracks = new ArrayList<>();
        // A file given with -Dstart.tracks takes priority; otherwise start-tracks.txt is read from
        // the test classpath.
        try (InputStream in = file != null ? new FileInputStream(file)
                : StartApp.class.getResourceAsStream("/start-tracks.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // split drops trailing empty strings, so a line with empty last fields yields
                // fewer than six and is skipped.
                String[] f = line.trim().split("\\|");
                if (f.length == 6 && !line.startsWith("#")) {
                    tracks.add(new Object[]{f[0], f[1], f[2], Integer.valueOf(f[3].trim()),
                            Integer.valueOf(f[4].trim()), Integer.valueOf(f[5].trim())});
                }
            }
        }
        return tracks.toArray(new Object[0][]);
    }
}
