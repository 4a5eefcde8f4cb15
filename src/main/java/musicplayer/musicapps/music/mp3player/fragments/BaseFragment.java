package musicplayer.musicapps.music.mp3player.fragments;

import android.graphics.Bitmap;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;

/**
 * A detail screen with a collapsing header whose colour is taken from its artwork.
 */
public abstract class BaseFragment extends Fragment {

    protected CollapsingToolbarLayout collapsingToolbar;

    /** The colour taken from the artwork, -1 until there is one. */
    protected int paletteColor = -1;

    protected void extractPalette(Bitmap bitmap) {
        Palette.Swatch swatch = Palette.from(bitmap).generate().getDominantSwatch();
        paletteColor = swatch != null ? swatch.getRgb() : -1;
        applyAccent(paletteColor);
    }

    protected void applyAccent(int accentColor) {
        if (accentColor != -1 && collapsingToolbar != null) {
            collapsingToolbar.setContentScrimColor(accentColor);
        }
    }
}
