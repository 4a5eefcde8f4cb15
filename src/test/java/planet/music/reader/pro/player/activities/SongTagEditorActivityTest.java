package planet.music.reader.pro.player.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import musicplayer.musicapps.music.mp3player.data.SongRepository;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import planet.music.reader.pro.player.R;
import planet.music.reader.pro.player.TestLibrary;
import planet.music.reader.pro.player.host.MediaStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tag editor as a song row's "Edit tags" opens it. */
@RunWith(RobolectricTestRunner.class)
public class SongTagEditorActivityTest {

    /**
     * The field is set when the test instance is built; JUnit builds a new instance for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TestLibrary lib;

    @Before
    public void setUp() {
        // A fresh install in each test gives it its own store and song ids.
        lib = TestLibrary.install();
    }

    @Test
    public void showsSongAndSavesPickedCover() throws Exception {
        // The song is fetched before the editor opens, so its album id can find the album-art row
        // after saving.
        PlaylistSong song = SongRepository.getSong(app, lib.ids[0]);
        SongTagEditorActivity editor = open(0);
        assertEquals("Blue Hour", field(editor, R.id.title));
        assertEquals("Night Roads", field(editor, R.id.album));
        assertEquals("Anna Vale", field(editor, R.id.artist_name));
        // Fields left untouched keep the save item hidden.
        assertFalse(saveVisible(editor));

        pick(editor, Uri.fromFile(png()));
        ImageView cover = editor.findViewById(R.id.cover_image_view);
        // The crop's result is shown on the cover through Glide, and it counts as a change.
        assertTrue(cover.getDrawable() instanceof GlideDrawable);
        assertTrue(saveVisible(editor));

        // Save is triggered through the options menu item, as a tap on it would be.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        TestLibrary.idle();
        assertEquals(app.getString(R.string.tag_edit_success), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // the album's art is now the crop of the picked picture: square
        Bitmap art;
        try (Cursor c = app.getContentResolver().query(MediaStoreStandIn.ALBUM_ART_URI, new String[]{"_data"},
                "album_id=?", new String[]{String.valueOf(song.albumId)}, null)) {
            assertTrue(c.moveToFirst());
            art = BitmapFactory.decodeFile(c.getString(0));
        }
        // The 300 by 200 picture from png() is saved as 200 by 200, which matches its shorter
        // side.
        assertEquals(200, art.getWidth());
        assertEquals(200, art.getHeight());
    }

    @Test
    public void editedTagShowsSaveAndTheWriteError() throws Exception {
        // Track 3's stored artist is "Ben Okoro", which the last assertion expects to survive the
        // failed save.
        SongTagEditorActivity editor = open(3);
        ((EditText) editor.findViewById(R.id.artist_name)).setText("Ben O.");
        // One edited field is enough to show the save item.
        assertTrue(saveVisible(editor));
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        TestLibrary.idle();
        // the provider refuses the editor's update, and the editor says so
        assertEquals(app.getString(R.string.tag_edit_error), ShadowToast.getTextOfLatestToast());
        // The refused update leaves the stored artist unchanged.
        assertEquals("Ben Okoro", SongRepository.getSong(app, lib.ids[3]).artistName);
    }

    @Test
    public void emptyTitleWarnsAndBackAsksToDiscard() throws Exception {
        SongTagEditorActivity editor = open(1);
        ((EditText) editor.findViewById(R.id.album)).setText("Night Roads II");
        ((EditText) editor.findViewById(R.id.title)).setText("  ");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        TestLibrary.idle();
        assertEquals(app.getString(R.string.title_is_null), ShadowToast.getTextOfLatestToast());
        // The failed validation keeps the editor open and shows no dialog.
        assertFalse(editor.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // Because the album field was edited, back opens a discard confirmation instead of closing
        // the editor.
        editor.onBackPressed();
        MaterialDialog discard = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tag_edit_discard_change), discard.getContentView().getText().toString());
        assertFalse(editor.isFinishing());
        // Only the positive action of the dialog finishes the editor.
        discard.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void noGenreHidesItsRowAndUntouchedBackCloses() throws Exception {
        SongTagEditorActivity editor = open(2);
        // Track 2 has no genre, so both the genre label and its field are hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.genre).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.music_genre).getVisibility());

        // a picked picture the crop cannot open: its error is shown and nothing counts as changed
        File missing = new File(app.getCacheDir(), "missing.png");
        // The file missing.png is never written, so the crop cannot open it.
        pick(editor, Uri.fromFile(missing));
        // The toast names the path that could not be opened.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(missing.getPath()));
        assertFalse(saveVisible(editor));

        // With nothing changed, back finishes the editor at once and shows no dialog.
        editor.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(editor.isFinishing());
    }

    /**
     * The parameter track is an index into lib.ids, not a song id.
     */
    private SongTagEditorActivity open(int track) {
        PlaylistSong song = SongRepository.getSong(app, lib.ids[track]);
        SongTagEditorActivity editor = Robolectric.buildActivity(SongTagEditorActivity.class,
                SongTagEditorActivity.createIntent(app, song)).setup().get();
        // Idling lets the activity's background loading fill the fields before the caller reads
        // them.
        TestLibrary.idle();
        return editor;
    }

    /** Taps the cover and answers the image pick (request 902); the crop's result comes back on the main looper. */
    private static void pick(SongTagEditorActivity editor, Uri image) {
        editor.findViewById(R.id.cover_image_view).performClick();
        // This pops the pick request the cover click started, and the answer is sent back for that
        // same intent so its request code matches.
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        TestLibrary.idle();
    }

    /**
     * The visibility is read from the options menu the shadow recorded when setup created it.
     */
    private static boolean saveVisible(SongTagEditorActivity editor) {
        return shadowOf(editor).getOptionsMenu().findItem(R.id.menu_save).isVisible();
    }

    private static String field(SongTagEditorActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /**
     * Writes a 300 by 200 PNG into the cache directory and returns the file, giving the crop a
     * source that is not square.
     */
    private File png() throws Exception {
        File file = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
