/*
 * Lets the user edit one song's title, album, artist and genre and replace its album cover, then
 * writes those changes into Android's MediaStore. onCreate reads the PlaylistSong from the
 * launching intent, binds and themes the views, loads the current artwork with Glide and fills the
 * fields, with the genre fetched on a background thread. Text watchers and a finished crop report
 * edits through changeCallback, which reveals the save menu item; that item's visibility then acts
 * as the unsaved-changes flag for both the back-press dialog and writeTags. A new cover goes from
 * pickImage through onActivityResult to uCrop, which writes into a file made by createArtworkFile,
 * and the result is previewed. Saving runs save, then writeTags on a worker thread, then
 * finishAfterSave, which inserts the new album-art row before finishing; every subscription kept
 * in disposables is disposed in onDestroy.
 */
package planet.music.reader.pro.player.activities;

import io.reactivex.Observable;
import io.reactivex.SingleOnSubscribe;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.ATEActivity;
import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.StringSignature;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.data.SongRepository;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.model.ThemeUtils;
import musicplayer.musicapps.music.mp3player.model.Genre;
import musicplayer.musicapps.music.mp3player.storage.StorageUtils;
import musicplayer.musicapps.music.mp3player.tasks.BackgroundTasks;
import musicplayer.musicapps.music.mp3player.utils.BackupPrefs;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;
import musicplayer.musicapps.music.mp3player.utils.PlaybackUtils;
import musicplayer.musicapps.music.mp3player.utils.PrefUtils;
import musicplayer.musicapps.music.mp3player.utils.LocaleWrapper;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import planet.music.reader.pro.player.R;

/**
 * Implementing the theme customizer lets the theme engine ask getActivityTheme for a light or dark
 * base style before the custom colours are applied.
 */
public class SongTagEditorActivity extends ATEActivity implements com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer {

    private static final String TAG = "SongTagEditorActivity";
    /**
     * Keys for the values kept in onSaveInstanceState so a recreated activity keeps its crop
     * target, cover file and dirty flags.
     */
    private static final String COVER_CHANGED_JSON = "CoverChanged";
    private static final String CAPTURE_URI = "CaptureUri";
    private static final String COVER_PATH = "CoverPath";
    private static final String TAG_CHANGED = "TagChanged";
    /**
     * Request code for the image picker; it must differ from UCrop.REQUEST_CROP because
     * onActivityResult uses the request code to tell a picked image from a finished crop.
     */
    private static final int PICK_IMAGE_RESULT_CODE = 902;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.cover_image_view)
    ImageView albumArt;
    @BindView(R.id.background_image_view)
    ImageView albumArtBackground;

    @BindView(R.id.title)
    EditText titleEditText;

    @BindView(R.id.album)
    EditText albumEditText;

    @BindView(R.id.artist_name)
    EditText artistEditText;

    @BindView(R.id.genre)
    EditText genreEditText;

    /**
     * The order matters: the last view is the genre label, which populateFields hides together
     * with the genre field when no genre is found.
     */
    @BindViews({R.id.music_title, R.id.music_artist, R.id.music_album, R.id.music_genre})
    List<TextView> titleViews;

    private Unbinder unbinder;
    /**
     * Mutated by writeTags after a successful update, so updateCurrentSong can publish the new
     * values without querying again.
     */
    private PlaylistSong song;
    private ProgressDialog progressDialog;
    /**
     * Destination of uCrop's output; created once by createArtworkFile and reused for later crops,
     * so repeated crops overwrite the same file.
     */
    private Uri captureUri;
    private boolean coverChanged;
    /**
     * True after recreation; setGenreText then skips setText so the asynchronously loaded genre
     * does not overwrite text the framework restored into the field.
     */
    private boolean stateRestored;
    /**
     * Null until onCreateOptionsMenu runs; while it exists, its visibility is the unsaved-changes
     * flag read by onBackPressed and writeTags.
     */
    private MenuItem saveMenuItem;
    private boolean tagChanged;

    private Context context;
    /**
     * Absolute path of the crop output file; a non-null value is what makes save and
     * finishAfterSave treat the cover as changed.
     */
    private String coverPath;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Original values captured when the fields are filled; writeTags compares the trimmed edits
     * against these to decide which columns to write.
     */
    private String titleName, albumName, artistName, genreName;
    /**
     * Its id selects the genre row renamed in writeTags; it is -1 when the genre query fails.
     */
    private Genre currentGenre;

    /**
     * Only ever switches saving on: a false value, such as text edited back to its original, is
     * ignored, so once shown the save item stays visible. Reports arriving before the menu exists
     * are dropped here; onCreateOptionsMenu relies on tagChanged and coverChanged instead.
     */
    private TextChangeCallback changeCallback = dirty -> {
        if (saveMenuItem != null && dirty) {
            tagChanged = true;
            saveMenuItem.setVisible(true);
        }
    };



    /**
     * The song goes under the "song" key that onCreate reads back, so PlaylistSong must be
     * Serializable for this to work.
     */
    public static Intent createIntent(Context context, PlaylistSong song) {
        Intent intent = new Intent(context, SongTagEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("song", song);
        intent.putExtras(bundle);

        return intent;
    }

    @Override
    public int getActivityTheme() {
        // The "dark_theme" preference chooses the base style, defaulting to light when it was
        // never set.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "dark_theme", false) ? R.style.AppThemeDark : R.style.AppThemeLight;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with the language from BackupPrefs makes every resource lookup
        // in this activity use the chosen locale.
        super.attachBaseContext(LocaleWrapper.wrap(base,
                BackupPrefs.getInstance(base).getLanguage()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an intent, extras or a PlaylistSong under "song" there is nothing to edit, so
        // the activity closes before any layout is set.
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
            return;
        }
        Serializable serializable = extras.getSerializable("song");
        if (serializable == null || !(serializable instanceof PlaylistSong)) {
            finish();
            return;
        }
        // Only these flags and the crop target need restoring here; the edit fields get their text
        // back from the framework's view state, which is restored after onCreate and so wins over
        // the setText calls in populateFields.
        if (savedInstanceState != null) {
            stateRestored = true;
            coverChanged = savedInstanceState.getBoolean(COVER_CHANGED_JSON, false);
            tagChanged = savedInstanceState.getBoolean(TAG_CHANGED, false);

            //noinspection ConstantConditions
            captureUri = savedInstanceState.getParcelable(CAPTURE_URI);
            //noinspection ConstantConditions
            coverPath = savedInstanceState.getString(COVER_PATH);
        }
        song = (PlaylistSong) serializable;
        // Adding to paths happens even when song.path is null, since the list stores the reference
        // as given.
        paths.add(song.path);

        if (paths.isEmpty()) {
            finish();
            return;
        }

        // The layout must be set before ButterKnife.bind, or the bound views would not be found.
        setContentView(R.layout.song_tag_editor);
        if (ThemeUtils.isCustomTheme(this)) {
            applyTheme(this);
        }

        unbinder = ButterKnife.bind(this);
        context = this;

        // Theming, toolbar and artwork run in this order; loadArtwork also fills the fields, which
        // needs the views bound above.
        applyThemeColors();
        setupToolbar();
        loadArtwork();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the crop target, cover file and both dirty flags; onCreate reads them back under
        // the same keys.
        savedInstanceState.putParcelable(CAPTURE_URI, captureUri);
        savedInstanceState.putString(COVER_PATH, coverPath);
        savedInstanceState.putBoolean(COVER_CHANGED_JSON, coverChanged);
        savedInstanceState.putBoolean(TAG_CHANGED, tagChanged);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing first stops pending genre, save and cover callbacks from touching views that
        // unbind is about to release.
        disposables.dispose();
        unbinder.unbind();
    }

    @Override
    public String getATEKey() {
        return PrefUtils.getThemeKey(this);
    }

    List<String> paths = new ArrayList<>();

    /**
     * The per-album version from AlbumUtils becomes the Glide signature, so a changed value forces
     * a fresh load instead of a cached image; save stores the current time there when a new cover
     * is written, while an album with no entry uses 0.
     */
    private void loadArtwork() {
        long artworkVersion = 0;
        if (AlbumUtils.artworkVersions.containsKey(song.albumId)) {
            artworkVersion = AlbumUtils.artworkVersions.get(song.albumId);
        }

        // After recreation with a changed cover the crop file is shown; otherwise the album's
        // stored art. This copy is blurred with radius 25 and darkened by a translucent black
        // filter for the background.
        Glide.with(context).load(coverChanged && captureUri != null ? captureUri : AlbumArtUris.getAlbumArtUri(song.albumId)).
                signature(new StringSignature(artworkVersion + ""))
                .listener(new RequestListener<Uri, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                        Glide.with(context).
                                load(Integer.valueOf(R.drawable.ic_music_default_big)).transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{
                                        new com.zjs.glidetransform.BlurTransformation(context, 25),
                                        new com.zjs.glidetransform.ColorFilterTransformation(context, 0x44000000)}).
                                into(albumArtBackground);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, Uri model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded image into the background view
                        // as usual.
                        return false;
                    }
                }).transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.zjs.glidetransform.BlurTransformation(context, 25),
                        new com.zjs.glidetransform.ColorFilterTransformation(context, 0x44000000)}).
                into(albumArtBackground);

        // The foreground cover uses the same source and signature, falling back to the default
        // drawable both while loading and on error.
        Glide.with(context).load(coverChanged && captureUri != null ? captureUri : AlbumArtUris.getAlbumArtUri(song.albumId)).
                signature(new StringSignature(artworkVersion + ""))
                .placeholder(R.drawable.ic_music_default_big)
                .error(R.drawable.ic_music_default_big).into(albumArt);
        // A song without a path leaves the edit fields empty and never queries its genre.
        if (TextUtils.isEmpty(song.path)) {
            return;
        }

        populateFields();
    }

    private void populateFields() {
        titleName = song.title;
        albumName = song.albumName;
        artistName = song.artistName;

        titleEditText.setText(titleName);
        titleEditText.setSelection(titleEditText.getText().length());
        // Each watcher is attached after setText, so the initial fill is not seen as an edit, and
        // the watcher records that text as the original to compare against.
        titleEditText.addTextChangedListener(new EditTextWatcher(titleEditText, changeCallback));


        albumEditText.setText(albumName);
        albumEditText.setSelection(albumEditText.getText().length());
        albumEditText.addTextChangedListener(new EditTextWatcher(albumEditText, changeCallback));
        artistEditText.setText(artistName);
        artistEditText.setSelection(artistEditText.getText().length());
        artistEditText.addTextChangedListener(new EditTextWatcher(artistEditText, changeCallback));


        // The genre query runs on a new thread and its result is handled on the main thread, since
        // it updates views.
        io.reactivex.disposables.Disposable disposable = queryGenre()
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(genre -> {
                    // An empty genre name hides both the genre field and its label; genreName then
                    // becomes "" and, with the hidden field left empty, writeTags never sees a
                    // genre change.
                    if (TextUtils.isEmpty(genre.name)) {
                        genreEditText.setVisibility(View.GONE);
                        titleViews.get(titleViews.size() - 1).setVisibility(View.GONE);
                    }
                    currentGenre = genre;
                    setGenreText(genre.name);
                }, throwable -> {
                    // On a failed query a placeholder genre with id -1 is used and the field
                    // hidden; genreName stays null, which keeps genreChanged false in writeTags.
                    currentGenre = new Genre(-1, "", -1, 0);
                    genreEditText.setVisibility(View.GONE);
                    titleViews.get(titleViews.size() - 1).setVisibility(View.GONE);
                    throwable.printStackTrace();
                });

        disposables.add(disposable);

    }

    /**
     * Records the genre as the original value, then attaches the watcher only after any text is
     * set, matching the other fields.
     */
    private void setGenreText(String genre) {
        genreName = genre;
        if (!stateRestored) {
            genreEditText.setText(genre);
        }

        genreEditText.setSelection(genreEditText.getText().length());
        genreEditText.addTextChangedListener(new EditTextWatcher(genreEditText, changeCallback));
    }

    /**
     * Asks MediaStore for the genres of this song on the external volume and reads only the first
     * row; with a null cursor or no rows it returns an empty name and id -1. The cursor is closed
     * in finally even if reading a column throws, and song.id is narrowed to int for the lookup.
     */
    private io.reactivex.Single<Genre> queryGenre() {
        return io.reactivex.Single.fromCallable(() -> {
            String result = "";
            int id = -1;
            final ContentResolver resolver = getContentResolver();
            final String[] projection = { MediaStore.Audio.Genres.NAME, "" };
            final Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) song.id);
            final Cursor cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0 && cursor.moveToNext()) {
                        String genre = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                        id = cursor.getInt(cursor.getColumnIndex(""));
                        result = genre != null ? genre : "";
                    }
                } finally {
                    cursor.close();
                }
            }

            return new Genre(id, result, -1, 0);
        });


    }

    /**
     * Without a custom theme, labels and text take the engine's secondary and primary colours and
     * the fields are tinted from the theme style.
     */
    private void applyThemeColors() {
        if (!ThemeUtils.isCustomTheme(this)) {
            final int labelColor = Config.textColorSecondary(this, getATEKey());
            final int textColor = Config.textColorPrimary(this, getATEKey());

            ButterKnife.apply(titleViews, (view, index) -> view.setTextColor(labelColor));

            final List<EditText> list = new ArrayList<>();
            list.add(titleEditText);
            list.add(albumEditText);
            list.add(artistEditText);
            list.add(genreEditText);
            final int tintColor = AlbumArtUris.toTintColor(Config.themeStyle(this, getATEKey()));
            ButterKnife.apply(list, (text, index) -> {
                com.afollestad.appthemeengine.util.TintHelper.setTintAuto(text, tintColor, false);
                text.setTextColor(textColor);
            });
        } else {
            // With a custom theme, each field's underline is recoloured by hand: the accent colour
            // while focused (or the dark-theme accent when no custom accent is set), the label
            // colour otherwise.
            final int labelColor = Config.textColorSecondary(this, getATEKey());
            final int textColor = Config.textColorPrimary(this, getATEKey());
            boolean primarySemiTransparent = ThemeUtils.hasCustomAccent(this);
            final int colorEditText = ThemeUtils.getAccentColor(this);
            int focusColor = colorEditText;
            if (!primarySemiTransparent) {
                focusColor = getResources().getColor(R.color.colorAccentDarkTheme);
            }
            final List<EditText> list = new ArrayList<>();
            list.add(titleEditText);
            list.add(albumEditText);
            list.add(artistEditText);
            list.add(genreEditText);

            // Copied into a final local so the focus lambda can capture it.
            int finalFocusColor = focusColor;
            View.OnFocusChangeListener listener = (view, hasFocus) -> {
                view.getBackground().setColorFilter(hasFocus ? finalFocusColor : labelColor, PorterDuff.Mode.SRC_IN);
            };
            ButterKnife.apply(list, (text, index) -> {

                        text.setTextColor(textColor);
                        // Sets the starting underline colour, because the focus listener only
                        // fires on later focus changes.
                        text.getBackground().setColorFilter(text.hasFocus() ? finalFocusColor : labelColor, PorterDuff.Mode.SRC_IN);
                        text.setOnFocusChangeListener(listener);

                    });
        }
    }

    /**
     * After setSupportActionBar the support action bar exists, so the title and up arrow can be
     * set on it directly.
     */
    public void setupToolbar() {
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.edit_tags));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean b = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.song_edit_menu, menu);
        // Besides caching the item for later checks, the item is shown here when a tag or cover
        // change is already pending, as after recreation.
        saveMenuItem = menu.findItem(R.id.menu_save);
        if (saveMenuItem != null) {
            if (ThemeUtils.hasCustomAccent(this)) {
                saveMenuItem.getIcon().setColorFilter(ThemeUtils.getAccentColor(this), PorterDuff.Mode.SRC_ATOP);
            }
            if (tagChanged || coverChanged) {
                saveMenuItem.setVisible(true);
            }
        }
        return b;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so unsaved changes still trigger the discard
            // dialog.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_save:
                PlaybackUtils.logEvent(context, "","");
                save();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rejects a title that is empty after trimming; for example "   " shows a toast and nothing is
     * written.
     */
    private void save() {
        //Check for empty song title
        String check = titleEditText.getText().toString();
        check = check.trim();
        if (TextUtils.isEmpty(check)) {
            Toast.makeText(this, R.string.title_is_null, Toast.LENGTH_SHORT).show();
            return;
        }

        // With a new cover, the album's artwork version is bumped and Glide's disk cache is
        // cleared on an io thread before tags are written; if clearing fails, only the stack trace
        // is printed and writeTags does not run.
        if (coverPath != null) {
            AlbumUtils.artworkVersions.put(song.albumId, System.currentTimeMillis());
            io.reactivex.disposables.Disposable disposable = io.reactivex.Completable.fromAction(() -> Glide.get(this).clearDiskCache())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                            observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(() -> writeTags(), throwable -> {
                throwable.printStackTrace();
            });
            disposables.add(disposable);
        } else {
            writeTags();
        }
    }

    @Override
    public void onBackPressed() {
        // A visible save item means unsaved edits, so the user is asked before leaving.
        if (saveMenuItem.isVisible()) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * OK finishes without saving; Cancel just closes the dialog. Any exception while building the
     * dialog is printed rather than rethrown.
     */
    private void showDiscardDialog() {
        try {

            new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                    .title(R.string.discard)
                    .content(R.string.tag_edit_discard_change)
                    .positiveText(R.string.button_ok)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, which) -> finish())
                    .onNegative((dialog, which) -> {
                        PlaybackUtils.logEvent(context, "","");
                        dialog.dismiss();
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is shown before the work starts; the write itself runs on a new thread
     * and the result is delivered on the main thread.
     */
    private void writeTags() {
        showProgress();
        io.reactivex.disposables.Disposable disposable = io.reactivex.Single.create((SingleOnSubscribe<Boolean>) emitter -> {

            // Work happens only while the save item is visible, that is, while an edit was
            // recorded.
            if (saveMenuItem.isVisible()) {
                final String newTitle = titleEditText.getText().toString().trim();
                final String newAlbum = albumEditText.getText().toString().trim();
                final String newArtist = artistEditText.getText().toString().trim();
                final String newGenre = genreEditText.getText().toString().trim();
                // A field counts as changed only when its original is known and the trimmed edit
                // differs; an original "Song A" edited to "Song A  " trims back to "Song A" and is
                // not changed.
                final boolean titleChanged = titleName != null && newTitle != null && !titleName.equals(newTitle);
                final boolean albumChanged = albumName != null && newAlbum != null && !albumName.equals(newAlbum);
                final boolean artistChanged = artistName != null && newArtist != null && !artistName.equals(newArtist);
                final boolean genreChanged = genreName != null && newGenre != null && !genreName.equals(newGenre);

                // With no tag changes the result is still success, so finishAfterSave can go on to
                // save a new cover alone.
                if (!titleChanged && !albumChanged && !artistChanged && !genreChanged) {
                    emitter.onSuccess(true);
                    return;
                }

                final ContentResolver resolver = getContentResolver();

                // Title, album and artist go into a single media update, and the in-memory song is
                // updated to match so the player can be refreshed from it.
                if (titleChanged || albumChanged || artistChanged) {
                    final ContentValues values = new ContentValues();
                    if (artistChanged) {
                        PlaybackUtils.logEvent(context, "","");
                        values.put(MediaStore.Audio.Media.ARTIST, newArtist);
                        song.artistName = newArtist;
                    }
                    if (albumChanged) {
                        PlaybackUtils.logEvent(context, "","");
                        values.put(MediaStore.Audio.Media.ALBUM, newAlbum);
                        song.albumName = newAlbum;
                    }
                    if (titleChanged) {
                        PlaybackUtils.logEvent(context, "","");
                        values.put(MediaStore.Audio.Media.TITLE, newTitle);
                        song.title = newTitle;
                    }

                    // If the update reports fewer than one row, the save fails and the genre is
                    // not attempted.
                    if (resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "", new String[]{
                            String.valueOf(song.id)
                    }) < 1) {
                        emitter.onSuccess(false);
                        return;
                    }
                }

                // The genre row named by currentGenre.id is renamed; a failure here is only logged
                // and does not fail the save.
                if (genreChanged) {
                    PlaybackUtils.logEvent(context, "","");

                    final ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Genres.NAME, newGenre);
                    int count = resolver.update(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values, "", new String[]{
                            String.valueOf(currentGenre.id)
                    });
                    if (count < 1) {
                        Log.e(TAG, "Update genre failed");
                    }
                }

                emitter.onSuccess(true);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.newThread()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                    // The isFinishing check keeps toasts and dialogs off an activity that is
                    // already closing.
                    if (!isFinishing()) {
                        if (saved) {
                            // check if the current playback song's info needs to be updated
                            if (song.id == AlbumUtils.currentSongId) {
                                updateCurrentSong();
                            }
                            finishAfterSave();
                        } else {
                            hideProgress();
                            Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }, throwable -> {
                    // On an unexpected error the editor shows the error toast and closes, unlike a
                    // failed update, which leaves it open for another try.
                    if (!isFinishing()) {
                        hideProgress();
                        Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG).show();
                        finish();
                    }

                    throwable.printStackTrace();
                });

        disposables.add(disposable);
    }

    /**
     * Refreshes the player in the background, replaces the shared current song with the edited
     * copy and emits it on the subject so subscribers redraw.
     */
    private void updateCurrentSong() {
        disposables.add(BackgroundTasks.run(MusicPlayer::refresh));
        AlbumUtils.currentSong = song;
        AlbumUtils.currentSongSubject.onNext(AlbumUtils.currentSong);
    }

    /**
     * The dialog is built once and reused; it cannot be cancelled, so it stays until hideProgress
     * runs.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.saving_tags));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Without a new cover the save ends here. Otherwise the album-art row is replaced first, and
     * Glide's memory cache is cleared on success so the new cover shows elsewhere; on failure the
     * activity stays open even though the tags were already written.
     */
    private void finishAfterSave() {
        if (coverPath == null) {
            hideProgress();
            Toast.makeText(context, R.string.tag_edit_success, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        saveCoverToMediaStore().subscribe(saved -> {
            hideProgress();
            if (saved) {
                Glide.get(this).clearMemory();
                PlaybackUtils.logEvent(context, "","");
                Toast.makeText(context, R.string.tag_edit_success, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_LONG).show();
                PlaybackUtils.logEvent(context, "","");
            }
        }, throwable -> {
            hideProgress();
            Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_LONG).show();
            throwable.printStackTrace();
            PlaybackUtils.logEvent(context, "","");
        });
    }

    @OnClick(R.id.cover_image_view)
    public void chooseAlbumArtwork() {
        pickImage();
    }

    /**
     * The ACTION_PICK gallery picker is preferred; when no app handles it, or starting it throws,
     * the GET_CONTENT chooser is tried instead.
     */
    private void pickImage() {
        try {
            final Intent filePicker = new Intent(Intent.ACTION_PICK);
            filePicker.setType("image/*");
            if (filePicker.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(filePicker,
                        PICK_IMAGE_RESULT_CODE);
            } else {
                pickImageFallback();
            }
        } catch (Exception e) {
            e.printStackTrace();
            pickImageFallback();
        }
    }

    private void pickImageFallback() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, null), PICK_IMAGE_RESULT_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // A successful result without data is passed to the superclass untouched.
        if (resultCode == RESULT_OK) {
            if (resultIntent == null) {
                super.onActivityResult(requestCode, resultCode, resultIntent);
                return;
            }

            if (requestCode == UCrop.REQUEST_CROP) {
                // When a crop target already exists, uCrop wrote into it, so that URI is reused;
                // otherwise the output URI uCrop returns is taken. Either way the cover is marked
                // changed and previewed.
                if (captureUri != null) {
                    changeCallback.onDirtyChanged(true);
                    coverChanged = true;
                    showArtworkPreview(captureUri);
                } else {
                    captureUri = UCrop.getOutput(resultIntent);
                    changeCallback.onDirtyChanged(true);
                    coverChanged = true;
                    showArtworkPreview(captureUri);
                }
            } else if (requestCode == PICK_IMAGE_RESULT_CODE){
                final Uri imageUri = resultIntent.getData();
                if (imageUri == null) {
                    return;
                }
                startCrop(imageUri);
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable error = UCrop.getError(resultIntent);
            if (error != null) {
                Log.e(TAG, "handleCropError: ", error);
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The crop is forced to a square no larger than 640 by 640 and saved as JPEG into captureUri,
     * which is created on the first crop only.
     */
    private void startCrop(Uri uri) {
        if (captureUri == null) {
            captureUri = createArtworkFile();
        }
        UCrop ucrop = UCrop.of(uri, captureUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(640, 640);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        options.setShowCropFrame(true);
        ucrop.withOptions(options).start(this);
    }


    /**
     * The folder name is the hash of "title_artist", so "A" and "B" give the hash of "A_B" and a
     * null title gives "null_B". Files already in that folder are deleted, so only the newest
     * artwork for the song remains; the new file is named after the current time in milliseconds
     * and its path is stored in coverPath.
     */
    private Uri createArtworkFile() {
        String directories = "";
        directories += titleName + "_" + artistName;
        File dir = new File(StorageUtils.getArtworkDirectory(this) + directories.hashCode() + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            if (dir.isDirectory()) {
                String[] artworks = dir.list();
                for (String s : artworks) {
                    File artwork = new File(dir, s);
                    artwork.delete();
                }
            }
        }

        File result = new File(dir, System.currentTimeMillis() + ".artwork");
        if (!result.exists()) {
            try {
                result.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        coverPath = result.getAbsolutePath();
        Uri uri = Uri.fromFile(result);

        return uri;
    }

    /**
     * Update cover in UI
     * @param imageUri image uri
     */
    private void showArtworkPreview(Uri imageUri) {
        // Memory and disk caching are off because the same crop URI is reused for every crop, so
        // an entry cached under it would show the previous image.
        Glide.with(context).
                load(imageUri).
                dontAnimate().
                skipMemoryCache(true).
                diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).
                into(albumArt);

        Glide.with(context).
                load(imageUri).
                dontAnimate().
                skipMemoryCache(true).
                diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new com.zjs.glidetransform.BlurTransformation(context, 25),
                        new com.zjs.glidetransform.ColorFilterTransformation(context, 0x44000000)}).
                into(albumArtBackground);
    }

    /**
     * The song is reloaded from SongRepository to get its album id. The result is true only when
     * insert returns a URI for the new row.
     */
    private Observable<Boolean> saveCoverToMediaStore() {
        return Observable.fromCallable(() -> {
            // update the artwork file path in the MediaStore for the song's album

            PlaylistSong mSong = SongRepository.getSong(this, song.id);

            final ContentValues values = new ContentValues();
            final ContentResolver resolver = getContentResolver();

            final Uri ARTWORK_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

            // first delete the old entry
            Log.d(TAG, "No of album arts deleted is " + resolver.delete(ContentUris.withAppendedId(ARTWORK_CONTENT_URI, mSong.albumId), null, null));
            // The new row ties the album id to the crop file through the "_data" column.
            values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, mSong.albumId);
            values.put("_data", coverPath);
            Uri newUri = resolver.insert(ARTWORK_CONTENT_URI, values);

            if (newUri != null) {
                return true;
            } else {
                return false;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.newThread()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Receives whether a field now differs from its original; true is the only value the activity
     * acts on.
     */
    interface TextChangeCallback {
        void onDirtyChanged(boolean dirty);
    }

    /**
     * Compares each edit with the text the field held when the watcher was attached. A change is
     * dirty only when the trimmed text is non-empty and differs, so clearing a field or editing
     * "Rock" to "Rock " does not count.
     */
    private static class EditTextWatcher implements TextWatcher {

        private String originalText;
        private TextChangeCallback listener;

        public EditTextWatcher(EditText editText, TextChangeCallback callback) {
            originalText = editText.getText().toString();
            Log.e(TAG, "Origin text:" + originalText);
            listener = callback;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final String newText = s.toString().trim();
            Log.e(TAG, "New text:" + newText);
            final boolean dirty = !TextUtils.isEmpty(newText) && !newText.equals(originalText);
            listener.onDirtyChanged(dirty);
        }
    }
}
