/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so a detached
 * view no longer references the adapter.
 */
package com.mivorio.dev872461.app1001551;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the current item views; after reattaching, no
        // adapter is set until one is given again.
        swapAdapter(null, true);
    }
}
