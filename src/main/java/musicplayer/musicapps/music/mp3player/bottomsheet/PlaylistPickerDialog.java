/*
 * Shows a themed bottom sheet where the user picks a playlist to add a set of song paths to, or
 * opens the create-playlist dialog with them. Builder.show builds the dialog, copies the title and
 * song paths in, and calls populate. Populate adds the create row at once, then starts an RxJava
 * query that loads playlists on the io scheduler and appends their rows on the main thread. The
 * peek height is computed when the sheet is shown and again after the playlist rows arrive, since
 * the list grows asynchronously. The pending query is held in compositeDisposable and cleared on
 * dismissal.
 */
package musicplayer.musicapps.music.mp3player.bottomsheet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zjsoft.funnyad.effects.DensityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import musicplayer.musicapps.music.mp3player.dialogs.CreatePlaylistDialog;
import musicplayer.musicapps.music.mp3player.data.Playlist;
import musicplayer.musicapps.music.mp3player.model.PlaylistSong;
import musicplayer.musicapps.music.mp3player.model.ThemeUtils;
import musicplayer.musicapps.music.mp3player.provider.FavouriteQuery;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUris;
import musicplayer.musicapps.music.mp3player.utils.AlbumUtils;
import musicplayer.musicapps.music.mp3player.utils.PrefUtils;
import planet.music.reader.pro.player.R;

public class PlaylistPickerDialog extends BottomSheetDialog {

    private String title;
    /**
     * Paths passed to addToPlaylist or CreatePlaylistDialog; they are set only through
     * Builder.setSongPaths.
     */
    private List<String> songPaths;
    /**
     * Holds the playlist load subscription so that dismissal can cancel it before its result
     * reaches a closed sheet.
     */
    private io.reactivex.disposables.CompositeDisposable compositeDisposable = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Hosting activity, used for its fragment manager, its strings and Glide's application
     * context.
     */
    private FragmentActivity activity;

    // Cached theme colors
    private String themeName;
    private
    @ColorInt
    int primaryColor, secondaryColor;
    private
    @ColorInt
    int accentColor;
    private int iconSize;
    private int themeStyle;
    private boolean darkTheme;

    @SuppressLint("InflateParams")
    private PlaylistPickerDialog(FragmentActivity fragmentActivity) {
        super(fragmentActivity);

        this.activity = fragmentActivity;

        themeName = PrefUtils.getThemeKey(fragmentActivity);
        primaryColor = com.afollestad.appthemeengine.Config.textColorPrimary(fragmentActivity, themeName);
        secondaryColor = com.afollestad.appthemeengine.Config.textColorSecondary(fragmentActivity, themeName);
        accentColor = com.afollestad.appthemeengine.Config.iconColor(fragmentActivity, themeName);
        iconSize = DensityUtils.dpToPx(fragmentActivity, 24f);
        themeStyle = com.afollestad.appthemeengine.Config.themeStyle(fragmentActivity, themeName);
        darkTheme = ThemeUtils.isDarkTheme(fragmentActivity);

        setOnShowListener(dialog -> {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = (FrameLayout) sheetDialog.findViewById(com.afollestad.appthemeengine.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                bottomSheet.setBackground(null);

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                bottomSheet.setLayoutParams(params);

                // At show time only the rows already present count; updatePeekHeight repeats this
                // once the playlists load.
                int peekHeight = computePeekHeight(fragmentActivity, bottomSheet);

                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(peekHeight);
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // Dragging snaps the sheet back to its collapsed state
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // Every drag is turned back into the collapsed state, which keeps the
                            // sheet at its peek height.
                            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                    }
                });
            }
        });

        // Clearing disposes the playlist query, so a late result cannot add rows after dismissal.
        setOnDismissListener(dialog -> compositeDisposable.clear());
    }

    // List height is capped at 300dp, plus room for the header
    private int computePeekHeight(Context context, FrameLayout bottomSheet) {
        // Needs menu_container to be the direct child of a ScrollView placed in a LinearLayout, or
        // the casts fail.
        LinearLayout menuContainer = (LinearLayout) bottomSheet.findViewById(R.id.menu_container);
        ScrollView scrollView = (ScrollView) menuContainer.getParent();
        menuContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int desiredHeight = menuContainer.getMeasuredHeight();
        int maxHeight = DensityUtils.dpToPx(context, 300f);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        // Example: if dpToPx(300) is 600 px, rows measuring 360 px keep 360, while 1440 px of rows
        // are capped at 600 and scroll; adding dpToPx(60) at 120 px returns 480 or 720.
        params.height = desiredHeight < maxHeight ? desiredHeight : maxHeight;
        scrollView.setLayoutParams(params);
        int space = DensityUtils.dpToPx(context, 60f);
        return params.height + space;
    }

    /**
     * Inflates the menu layout, applies the theme colours, adds the create row first, and then
     * subscribes to the playlist query that appends the remaining rows.
     */
    private void populate() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = View.inflate(context, R.layout.bottom_sheet_menu, null);
        setContentView(root);

        CardView cardView = (CardView) root.findViewById(R.id.menu_card);
        int bgColor;
        // Styles 1 to 5 each have their own card colour, and any other value gets white.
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

        menuContainer.addView(createNewPlaylistItem(inflater, menuContainer));

        // The map step runs on the io scheduler and fills in each playlist's songCount and artUri
        // before any row is built from it.
        compositeDisposable.add(FavouriteQuery.getPlaylists().map(playlistList -> {
            for (Playlist playlist : playlistList) {
                // Blocks on the first emission of the playlist's songs; an observable that
                // completes without emitting gives the empty list instead of throwing.
                List<PlaylistSong> songs = playlist.getSongs().blockingFirst(Collections.<PlaylistSong>emptyList());
                playlist.songCount = songs.size();
                if (songs.isEmpty()) {
                    // With no first song there is no album id to build a URI from, so a fixed
                    // string is stored instead.
                    playlist.artUri = "Unknown";
                } else {
                    // The first song's album art stands for the whole playlist.
                    playlist.artUri = AlbumArtUris.getAlbumArtUri(songs.get(0).albumId).toString();
                }
            }
            return playlistList;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                playlists -> {
                    // Adds no rows once the dialog no longer has a context.
                    if (getContext() == null) return;
                    for (int i = 0; i < playlists.size(); i++) {
                        // Playlist rows follow the create row in the order the query returned
                        // them.
                        menuContainer.addView(createPlaylistItem(inflater, menuContainer, playlists.get(i)));
                    }
                    // Recomputes the peek height for the longer list, because the value set at
                    // show time counted only the rows present then.
                    updatePeekHeight();
                }, throwable -> {
                    // Errors are only printed, and the sheet keeps just the create row.
                    throwable.printStackTrace();
                }));
    }

    /**
     * Looks up the sheet container on the dialog itself and reapplies computePeekHeight, which
     * relies on the sheet already having been shown so the container exists.
     */
    private void updatePeekHeight() {
        FrameLayout bottomSheet = (FrameLayout) findViewById(com.afollestad.appthemeengine.R.id.design_bottom_sheet);
        BottomSheetBehavior.from(bottomSheet).setPeekHeight(
                computePeekHeight(getContext(), bottomSheet)
        );
    }

    /**
     * Builds one row with the playlist's name, art and song count; tapping the row adds songPaths
     * to that playlist.
     */
    private View createPlaylistItem(LayoutInflater inflater, ViewGroup parent, Playlist playlist) {
        View menuItem = inflater.inflate(R.layout.bottom_sheet_playlist_item, parent, false);
        ImageView icon = (ImageView) menuItem.findViewById(R.id.menu_item_icon);
        TextView title = (TextView) menuItem.findViewById(R.id.menu_item_title);
        TextView detail = (TextView) menuItem.findViewById(R.id.menu_item_subtitle);
        title.setTextColor(primaryColor);
        detail.setTextColor(secondaryColor);

        title.setText(playlist.name);
        // The favourites playlist is recognised by comparing its stored name with the localised
        // title string, and it gets a fixed label and icon instead of loaded art.
        if (playlist.name.equals(activity.getString(R.string.my_favourite_title))) {
            title.setText(R.string.my_favourite);

            final boolean coloredNavigation = ThemeUtils.isColoredNavigation(getContext());
            icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_playlist_favourite));
        } else {
            Drawable placeholderDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_playlist_default);
            // The Glide signature is the playlist's entry in AlbumUtils.artSignatures, or an empty
            // string when it has none, so changing that entry makes Glide load the art again
            // rather than reuse its cache. The placeholder shows while loading and on error.
            Glide.with(activity.getApplicationContext()).load(playlist.artUri)
                    .asBitmap()
                    .signature(new com.bumptech.glide.signature.StringSignature(AlbumUtils.artSignatures.containsKey(Long.valueOf(playlist.id)) ? "" + AlbumUtils.artSignatures.get(Long.valueOf(playlist.id)) : ""))
                    .placeholder(placeholderDrawable)
                    .error(placeholderDrawable)
                    .centerCrop().override(iconSize, iconSize).into(icon);
        }

        // Uses the songCount set in populate's map step.
        detail.setText(AlbumArtUris.getQuantityString(getContext(), R.plurals.Nsongs, playlist.songCount));

        // The count returned by addToPlaylist goes to showAddedToPlaylist and then the sheet
        // closes; on error the trace is printed and the sheet stays open.
        menuItem.setOnClickListener(v ->
                io.reactivex.Single.fromCallable(() -> FavouriteQuery.addToPlaylist(playlist.id, songPaths)).observeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(addedCount -> {
                    AlbumArtUris.showAddedToPlaylist(activity, addedCount);
                    dismiss();
                }, throwable -> {
                    throwable.printStackTrace();
                })
        );
        return menuItem;
    }

    private View createNewPlaylistItem(LayoutInflater inflater, ViewGroup parent) {
        View menuItem = inflater.inflate(R.layout.bottom_sheet_playlist_item, parent, false);
        ImageView icon = (ImageView) menuItem.findViewById(R.id.menu_item_icon);
        TextView title = (TextView) menuItem.findViewById(R.id.menu_item_title);
        TextView detail = (TextView) menuItem.findViewById(R.id.menu_item_subtitle);
        // The create row has no subtitle, so its detail view is hidden.
        detail.setVisibility(View.GONE);

        title.setText(getContext().getString(R.string.create_new_playlist));
        title.setTextColor(primaryColor);
        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_playlist_add));

        menuItem.setOnClickListener(v -> {
            // CreatePlaylistDialog.newInstance takes an ArrayList, so an ArrayList is passed as it
            // is and any other list is copied into a new one.
            if (songPaths instanceof ArrayList) {
                CreatePlaylistDialog.newInstance((ArrayList<String>) songPaths)
                        .show(activity.getSupportFragmentManager(), "CREATE_PLAYLIST");
            } else {
                CreatePlaylistDialog.newInstance(new ArrayList<>(songPaths))
                        .show(activity.getSupportFragmentManager(), "CREATE_PLAYLIST");
            }
            // The sheet closes as soon as the create dialog is shown over the activity.
            dismiss();
        });

        return menuItem;
    }

    /**
     * Holds the title and song paths; each show call builds, populates and displays a new dialog.
     */
    public static class Builder {

        private final FragmentActivity activity;
        private String title;
        private List<String> songPaths;

        public Builder(FragmentActivity fragmentActivity) {
            this.activity = fragmentActivity;
        }

        /**
         * The title and songPaths must be assigned before populate, which reads the title and
         * wires up rows that use songPaths.
         */
        private PlaylistPickerDialog create() {
            PlaylistPickerDialog dialog = new PlaylistPickerDialog(activity);
            dialog.title = title;
            dialog.songPaths = songPaths;
            dialog.populate();
            return dialog;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSongPaths(List<String> songPaths) {
            this.songPaths = songPaths;
            return this;
        }

        public PlaylistPickerDialog show() {
            PlaylistPickerDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
