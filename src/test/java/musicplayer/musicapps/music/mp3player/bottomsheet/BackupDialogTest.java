/*
 * Tests BackupDialog's rows and taps under Robolectric. record writes the time and count keys for
 * one backup kind into backup_prefs. The dialog turns those keys into rows, and rows idles the
 * main looper before reading them. The listener logs its callbacks into calls so a test can check
 * both which callbacks ran and their order.
 */
package musicplayer.musicapps.music.mp3player.bottomsheet;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import planet.music.reader.pro.player.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupDialogTest {

    private Activity activity;
    /**
     * Appended in call order, so the toString comparisons check order as well as content.
     */
    private final List<String> calls = new ArrayList<>();
    private final BackupDialog.Listener listener = new BackupDialog.Listener() {
        @Override
        public void onManualRestore() {
            calls.add("manual");
        }

        @Override
        public void onAutoRestore() {
            calls.add("auto");
        }

        @Override
        public void onDismiss() {
            calls.add("dismiss");
        }
    };

    @Before
    public void setUp() {
        // A plain AppCompatActivity is enough to host the dialog.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void listsBothBackupsWithDateAndCounts() {
        record("manual", 2024, Calendar.MARCH, 5, 3, 12);
        record("auto", 2025, Calendar.JANUARY, 20, 1, 1);
        LinearLayout rows = rows(new BackupDialog.Builder(activity, listener).setTitle("Restore").show());

        assertEquals(2, rows.getChildCount());
        // Manual is listed first although the auto backup carries the later time; one playlist and
        // one song take the singular forms.
        assertRow(rows.getChildAt(0), "Manual backup", "Mar 5, 2024", "3 playlists, 12 songs");
        assertRow(rows.getChildAt(1), "Auto backup", "Jan 20, 2025", "1 playlist, 1 song");
    }

    @Test
    public void leavesOutTheBackupWithoutATime() {
        // Only the auto keys are written, so the missing manual time leaves that row out.
        record("auto", 2025, Calendar.JANUARY, 20, 2, 7);
        BackupDialog dialog = new BackupDialog.Builder(activity, listener).show();
        LinearLayout rows = rows(dialog);
        assertEquals(1, rows.getChildCount());
        assertRow(rows.getChildAt(0), "Auto backup", "Jan 20, 2025", "2 playlists, 7 songs");
        dialog.dismiss();

        // A stored time of 0 hides the auto row just as a missing key hid the manual one.
        prefs().edit().putLong("auto_backup_time", 0).apply();
        record("manual", 2024, Calendar.MARCH, 5, 0, 0);
        rows = rows(new BackupDialog.Builder(activity, listener).show());
        assertEquals(1, rows.getChildCount());
        // Zero counts take the plural forms.
        assertRow(rows.getChildAt(0), "Manual backup", "Mar 5, 2024", "0 playlists, 0 songs");
    }

    @Test
    public void aTapTellsTheListenerThenDismisses() {
        record("manual", 2024, Calendar.MARCH, 5, 3, 12);
        record("auto", 2025, Calendar.JANUARY, 20, 1, 1);
        BackupDialog dialog = new BackupDialog.Builder(activity, listener).show();
        rows(dialog).getChildAt(0).performClick();
        // Runs the posted callbacks and dismissal before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The chosen restore is reported before onDismiss.
        assertEquals("[manual, dismiss]", calls.toString());

        calls.clear();
        dialog = new BackupDialog.Builder(activity, listener).show();
        rows(dialog).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("[auto, dismiss]", calls.toString());
    }

    private android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences("backup_prefs", Context.MODE_PRIVATE);
    }

    private void record(String kind, int year, int month, int day, int playlists, int songs) {
        Calendar time = Calendar.getInstance();
        // Milliseconds keep the current value from getInstance; the assertions read only the
        // formatted date.
        time.set(year, month, day, 12, 0, 0);
        // Keys are the kind plus a suffix, for example manual_backup_time and
        // manual_backup_song_count.
        prefs().edit().putLong(kind + "_backup_time", time.getTimeInMillis())
                .putInt(kind + "_backup_playlist_count", playlists)
                .putInt(kind + "_backup_song_count", songs).apply();
    }

    private static LinearLayout rows(BackupDialog dialog) {
        // Idles first so the rows are laid out before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.findViewById(R.id.menu_container);
    }

    private static void assertRow(View row, String title, String date, String detail) {
        assertEquals(title, ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals(date, ((TextView) row.findViewById(R.id.item_date)).getText().toString());
        assertEquals(detail, ((TextView) row.findViewById(R.id.item_detail)).getText().toString());
    }
}
