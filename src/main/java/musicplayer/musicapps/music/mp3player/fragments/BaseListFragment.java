package musicplayer.musicapps.music.mp3player.fragments;

import android.support.v4.app.Fragment;

/** A page of the library's lists. */
public abstract class BaseListFragment extends Fragment {
}
