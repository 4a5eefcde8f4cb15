package musicplayer.musicapps.music.mp3player.widgets;

import android.graphics.Canvas;
import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-reorder for a RecyclerView: a touch down on a row's drag handle picks the row up, the
 * row follows the finger (scrolling the list near its edges), and on release the listener gets
 * the row's adapter position and the adapter position under the finger. The listener moves the
 * data itself. Add it as item decoration (draws the dragged row on top), as item touch listener,
 * and add getScrollListener() as scroll listener.
 */
public class ReorderTouchHelper extends RecyclerView.ItemDecoration
        implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    /**
     * While this stays NO_ID, startDrag refuses every touch, so no drag can begin.
     */
    private int dragHandleId = View.NO_ID;
    private OnItemMovedListener listener;

    private RecyclerView recyclerView;
    /**
     * Non-null exactly while a drag is running. Every other method uses this field to tell whether
     * a drag is in progress.
     */
    private RecyclerView.ViewHolder dragged;
    /**
     * The adapter position recorded at pick-up. It is reset to NO_POSITION whenever a drag ends.
     */
    private int fromPosition = RecyclerView.NO_POSITION;
    /** Finger y minus the dragged row's top when it was picked up. */
    private float touchOffset;
    /**
     * Latest finger y in RecyclerView coordinates. Both follow and the scroll listener read it.
     */
    private float lastY;

    /**
     * Scrolling, including the edge scrolling started from onTouchEvent, moves the dragged row's
     * layout top. follow then recomputes its translation so the row stays under the finger.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (dragged != null) {
                follow();
            }
        }
    };

    public ReorderTouchHelper() {
    }

    public void setDragHandleId(@IdRes int dragHandleId) {
        this.dragHandleId = dragHandleId;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        this.listener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Each gesture begins with a down event. A true result claims the rest of the gesture. A
        // false result leaves the list to scroll or click as normal.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return startDrag(rv, e);
        }
        if (dragged == null) {
            return false;
        }
        // A later event that still arrives here during a drag is handled like a touch event and
        // claimed.
        onTouchEvent(rv, e);
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (dragged == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastY = e.getY();
                // The auto-scroll zone is the top and bottom eighth of the list, and the speed is
                // a quarter of the depth into the zone, at least 1 px. For example, with height
                // 800 the edge is 100. A finger at y=20 scrolls up 20 px, and one at y=790 scrolls
                // down 22 px.
                int edge = rv.getHeight() / 8;
                if (lastY < edge) {
                    rv.scrollBy(0, -Math.max(1, (int) (edge - lastY) / 4));
                } else if (lastY > rv.getHeight() - edge) {
                    rv.scrollBy(0, Math.max(1, (int) (lastY - rv.getHeight() + edge) / 4));
                }
                follow();
                break;
            case MotionEvent.ACTION_UP:
                lastY = e.getY();
                // from and to are read before stopDrag, which resets fromPosition. positionUnder
                // also falls back to fromPosition.
                int from = fromPosition;
                int to = positionUnder(rv, lastY);
                stopDrag();
                // The listener is called even when the row is dropped back in its own slot, so
                // from can equal to.
                if (listener != null) {
                    listener.onItemMoved(from, to);
                }
                break;
            // A cancelled gesture puts the row back and does not notify the listener.
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
    }

    /**
     * Requests from child views to stop intercepting are ignored, so a running drag keeps the
     * gesture.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Drawing happens only while the dragged holder's view is still a child of this list. It
        // is drawn after all the other rows, so it stays on top of them.
        if (dragged == null || dragged.itemView.getParent() != parent) {
            return;
        }
        View view = dragged.itemView;
        int save = c.save();
        // view.draw paints in the view's own coordinates, so the canvas is moved to the row's
        // layout slot plus its drag translation.
        c.translate(view.getLeft(), view.getTop() + view.getTranslationY());
        view.draw(c);
        c.restoreToCount(save);
    }

    private boolean startDrag(RecyclerView rv, MotionEvent e) {
        stopDrag();
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        // No drag starts on empty space below the rows or when no handle id has been set.
        if (row == null || dragHandleId == View.NO_ID) {
            return false;
        }
        View handle = row.findViewById(dragHandleId);
        // The touch has to fall inside a visible handle. A touch elsewhere on the row keeps its
        // normal click and scroll behaviour.
        if (handle == null || handle.getVisibility() != View.VISIBLE || !isInside(rv, handle, e)) {
            return false;
        }
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(row);
        int position = holder.getAdapterPosition();
        // A row with no adapter position, for example one whose adapter update is still pending,
        // cannot be picked up.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        recyclerView = rv;
        dragged = holder;
        // The holder is kept from being recycled and rebound while it is translated and drawn on
        // top. stopDrag re-enables recycling.
        dragged.setIsRecyclable(false);
        fromPosition = position;
        lastY = e.getY();
        // For example, a finger at y=230 on a row whose top is 200 gives an offset of 30, the
        // point of the row that was grabbed.
        touchOffset = lastY - row.getTop();
        // Ancestors are asked not to intercept, so an enclosing scrolling or paging container
        // cannot take the gesture during the drag.
        if (rv.getParent() != null) {
            rv.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /** Keeps the dragged row under the finger, whatever its layout position. */
    private void follow() {
        View view = dragged.itemView;
        // Continuing the example, a finger at 330 with the layout top still 200 gives translation
        // 100, so the row's visible top is 300. If the list scrolls so the top becomes 150, the
        // translation becomes 150.
        view.setTranslationY(lastY - touchOffset - view.getTop());
        // Invalidating the list triggers onDrawOver, so the lifted copy is repainted at its new
        // place.
        recyclerView.invalidate();
    }

    private void stopDrag() {
        if (dragged != null) {
            // Translation is reset before recycling is re-enabled, so a reused view does not keep
            // the offset.
            dragged.itemView.setTranslationY(0);
            dragged.setIsRecyclable(true);
            recyclerView.invalidate();
        }
        dragged = null;
        fromPosition = RecyclerView.NO_POSITION;
    }

    /** The adapter position of the row whose layout slot is nearest to y (its own slot for the dragged row). */
    private int positionUnder(RecyclerView rv, float y) {
        // If no child has an adapter position, the row's own starting position is returned, which
        // gives a move onto itself.
        int best = fromPosition;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // Distance is 0 inside [top, bottom) and otherwise the gap to the nearer edge, plus 1
            // below because bottom is exclusive. For a child spanning 100 to 200, y=150 gives 0
            // and y=250 gives 51. Ties go to the earlier child because the comparison is strict.
            float distance = y < child.getTop() ? child.getTop() - y
                    : y >= child.getBottom() ? y - child.getBottom() + 1 : 0;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = position;
            }
        }
        return best;
    }

    private static boolean isInside(RecyclerView rv, View handle, MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        View view = handle;
        // Walking from the handle up to the list, each ancestor's offset and translation is
        // subtracted. This turns the list-relative touch point into the handle's own coordinates.
        // If the chain never reaches rv, the loop stops when there is no parent left.
        while (view != rv && view != null) {
            x -= view.getLeft() + view.getTranslationX();
            y -= view.getTop() + view.getTranslationY();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        // The bounds are half-open, so the right and bottom edges of the handle do not count as
        // inside it.
        return x >= 0 && y >= 0 && x < handle.getWidth() && y < handle.getHeight();
    }
}
