/*
 * Shows a themed bottom sheet that offers to restore from the latest manual backup and the latest
 * automatic backup. Each row appears only when BackupPrefs holds a nonzero time for it.
 * Builder.show is the entry point: it builds the dialog, which caches theme colours, copies the
 * title in, calls populate to inflate the card and rows, and then shows the sheet. When the sheet
 * appears, the on-show listener sizes the scroll area from the rows already added and fixes the
 * peek height. A row click reports to the Listener and dismisses, and each dismissal ends with
 * Listener.onDismiss when a listener was given.
 */
package musicplayer.musicapps.music.mp3player.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zjsoft.funnyad.effects.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import musicplayer.musicapps.music.mp3player.model.ThemeUtils;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.BackupPrefs;
import musicplayer.musicapps.music.mp3player.utils.PrefUtils;
import planet.music.reader.pro.player.R;

/**
 * Instances are expected to come from Builder, which calls populate before show; the on-show
 * listener looks up menu_container, which exists only after populate has set the content view.
 */
public class BackupDialog extends BottomSheetDialog {

    /**
     * Header text; null leaves the layout's own title text in place. Builder.create sets it before
     * populate reads it.
     */
    private String title;
    /**
     * Receives restore choices and dismiss events; when it is null, row clicks only dismiss.
     */
    private Listener listener;

    // Cached theme colors
    private String themeName;
    private @ColorInt
    int primaryColor, secondaryColor;
    private @ColorInt
    int accentColor;
    private int iconSize;
    /**
     * Theme style index from the theme engine: 1 to 5 select a card background and the dark
     * divider, and any other value gives a white card and the light divider.
     */
    private int themeStyle;
    private boolean darkTheme;

    /**
     * Reads all theme values once for the context's theme key, so populate and the row builders
     * share one set, then installs the show and dismiss listeners.
     */
    public BackupDialog(Context context, Listener listener) {
        super(context);

        this.listener = listener;

        themeName = PrefUtils.getThemeKey(context);
        primaryColor = com.afollestad.appthemeengine.Config.textColorPrimary(context, themeName);
        secondaryColor = com.afollestad.appthemeengine.Config.textColorSecondary(context, themeName);
        accentColor = com.afollestad.appthemeengine.Config.iconColor(context, themeName);
        iconSize = DensityUtils.dpToPx(context, 24f);
        themeStyle = com.afollestad.appthemeengine.Config.themeStyle(context, themeName);
        darkTheme = ThemeUtils.isDarkTheme(context);

        setOnShowListener(dialog -> {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
            // Sheet container from the design library; the null check skips all sizing when it is
            // absent.
            FrameLayout bottomSheet = (FrameLayout) sheetDialog.findViewById(com.afollestad.appthemeengine.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                // Clears the container's default background so only the CardView's colour is seen.
                bottomSheet.setBackground(null);

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                // Anchors the sheet to the top centre of the coordinator in place of its default
                // placement.
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                bottomSheet.setLayoutParams(params);

                // List height is capped at 300dp, plus room for the header
                LinearLayout menuContainer = (LinearLayout) bottomSheet.findViewById(R.id.menu_container);
                // The layout must nest menu_container directly in a ScrollView that sits inside a
                // LinearLayout, or these casts fail.
                ScrollView scrollView = (ScrollView) menuContainer.getParent();
                // Measuring with UNSPECIFIED yields the full height of all rows, as if nothing
                // limited it.
                menuContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int desiredHeight = menuContainer.getMeasuredHeight();
                int maxHeight = DensityUtils.dpToPx(context, 300f);
                LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                // Example: if dpToPx(300) is 600 px and the rows measure 450 px, the scroll view
                // gets 450; with 800 px of rows it gets 600 and scrolls.
                scrollParams.height = desiredHeight < maxHeight ? desiredHeight : maxHeight;
                scrollView.setLayoutParams(scrollParams);
                int space = DensityUtils.dpToPx(context, 60f);
                // Continuing the example, if dpToPx(60) is 120 px the peek height is 570 or 720,
                // so the header and the capped list show without expanding the sheet.
                int peekHeight = scrollParams.height + space;

                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(peekHeight);
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // Dragging snaps the sheet back to its collapsed state
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // Forcing the collapsed state on every drag keeps the sheet at its
                            // peek height instead of following the finger.
                            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                    }
                });
            }
        });

        setOnDismissListener(dialog -> {
            // Runs for every dismissal, including the dismiss after a restore row click, so
            // onDismiss comes after onManualRestore or onAutoRestore.
            if (this.listener != null) {
                this.listener.onDismiss();
            }
        });
    }

    /**
     * Inflates bottom_sheet_menu as the content view, colours the card, title and divider from the
     * cached theme values, and then appends the manual row before the auto row. If neither backup
     * time is set, menu_container gets no rows.
     */
    private void populate() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = View.inflate(context, R.layout.bottom_sheet_menu, null);
        setContentView(root);

        CardView cardView = (CardView) root.findViewById(R.id.menu_card);
        int bgColor;
        switch (themeStyle) {
            case 1:
                bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg1);
                break;
            case 2:
                bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg2);
                break;
            case 3:
                bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg3);
                break;
            case 4:
                bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg4);
                break;
            case 5:
                bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg5);
                break;
            default:
                bgColor = Color.WHITE;
        }
        cardView.setCardBackgroundColor(bgColor);

        TextView tvTitle = (TextView) root.findViewById(R.id.sheet_title);
        if (title != null) {
            tvTitle.setText(title);
        }
        tvTitle.setTextColor(secondaryColor);

        View divider = root.findViewById(R.id.divider);
        switch (themeStyle) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_divider_dark));
                break;
            default:
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_divider_light));
        }

        LinearLayout menuContainer = (LinearLayout) root.findViewById(R.id.menu_container);

        addManualBackupItem(context, inflater, menuContainer);
        addAutoBackupItem(context, inflater, menuContainer);
    }

    private void addManualBackupItem(Context context, LayoutInflater inflater, LinearLayout menuContainer) {
        BackupPrefs backupPrefs = BackupPrefs.getInstance(context);
        long lastManualBackupTime = backupPrefs.getManualBackupTime();
        // A stored time of zero adds no manual row.
        if (lastManualBackupTime == 0) {
            return;
        }

        View menuItem = inflater.inflate(R.layout.menu_playlist_restore_item, menuContainer, false);

        TextView header = (TextView) menuItem.findViewById(R.id.item_title);
        header.setText(R.string.manual_backups);
        header.setTextColor(primaryColor);

        TextView date = (TextView) menuItem.findViewById(R.id.item_date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastManualBackupTime);
        // Formats the stored millisecond time as abbreviated month, day and year in the
        // configuration's locale.
        date.setText(new SimpleDateFormat("MMM d, yyyy", context.getResources().getConfiguration().locale).format(calendar.getTime()));
        date.setTextColor(secondaryColor);

        TextView detail = (TextView) menuItem.findViewById(R.id.item_detail);

        int songsCount = backupPrefs.getManualBackupSongCount();
        // The detail line is the playlist count and the song count, each taken from a plural
        // resource, joined by a comma.
        detail.setText(AlbumArtUris.getQuantityString(context, R.plurals.NPlaylist, backupPrefs.getManualBackupPlaylistCount()) + ", " + AlbumArtUris.getQuantityString(context, R.plurals.Nsongs, songsCount));
        detail.setTextColor(secondaryColor);

        // Reports the choice before dismissing, so the listener receives onManualRestore and then
        // onDismiss.
        menuItem.setOnClickListener(v -> {
            if (listener != null) {
                listener.onManualRestore();
            }
            dismiss();
        });

        menuContainer.addView(menuItem);
    }

    /**
     * Works like the manual row but reads the automatic backup values from BackupPrefs and reports
     * onAutoRestore.
     */
    private void addAutoBackupItem(Context context, LayoutInflater inflater, LinearLayout menuContainer) {
        BackupPrefs backupPrefs = BackupPrefs.getInstance(context);
        long lastAutoBackupTime = backupPrefs.getAutoBackupTime();
        if (lastAutoBackupTime == 0) {
            return;
        }

        View menuItem = inflater.inflate(R.layout.menu_playlist_restore_item, menuContainer, false);

        TextView header = (TextView) menuItem.findViewById(R.id.item_title);
        header.setText(R.string.auto_backups);
        header.setTextColor(primaryColor);

        TextView date = (TextView) menuItem.findViewById(R.id.item_date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastAutoBackupTime);
        date.setText(new SimpleDateFormat("MMM d, yyyy", context.getResources().getConfiguration().locale).format(calendar.getTime()));
        date.setTextColor(secondaryColor);

        TextView detail = (TextView) menuItem.findViewById(R.id.item_detail);

        int songsCount = backupPrefs.getAutoBackupSongCount();
        detail.setText(AlbumArtUris.getQuantityString(context, R.plurals.NPlaylist, backupPrefs.getAutoBackupPlaylistCount()) + ", " + AlbumArtUris.getQuantityString(context, R.plurals.Nsongs, songsCount));
        detail.setTextColor(secondaryColor);

        menuItem.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAutoRestore();
            }
            dismiss();
        });

        menuContainer.addView(menuItem);
    }

    /**
     * Callbacks for the two restore rows and for any dismissal.
     */
    public interface Listener {

        void onManualRestore();

        void onAutoRestore();

        void onDismiss();
    }

    /**
     * Holds the title and listener; each show call builds, populates and displays a new dialog.
     */
    public static class Builder {

        private final Context context;
        private String title;
        private final Listener listener;

        public Builder(Context context, Listener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * The title must be assigned before populate, which reads it when it fills sheet_title.
         */
        private BackupDialog create() {
            BackupDialog dialog = new BackupDialog(context, listener);
            dialog.title = title;
            dialog.populate();
            return dialog;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BackupDialog show() {
            BackupDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
