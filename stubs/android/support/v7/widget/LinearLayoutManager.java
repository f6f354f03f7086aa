/*
 * Stand-in for the support library's LinearLayoutManager: scrolls the vertical list of its
 * RecyclerView and tells which row is first shown whole.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /**
     * This stub scrolls at once, while the library records the position and applies it at the next
     * layout.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.rows.getChildCount()) {
            recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
