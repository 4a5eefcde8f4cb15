/*
 * Linear layout manager that runs a layout pass but catches an IndexOutOfBoundsException thrown
 * during it.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * A LinearLayoutManager that survives the list changing under a layout pass.
 */
public class WrapLinearLayoutManager extends LinearLayoutManager {

    public WrapLinearLayoutManager(Context context) {
        super(context);
    }

    public WrapLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is logged and not rethrown, so that layout pass ends early and the app
            // does not crash.
            Log.e("WrapLinearLayoutManager", "inconsistent list", e);
        }
    }
}
