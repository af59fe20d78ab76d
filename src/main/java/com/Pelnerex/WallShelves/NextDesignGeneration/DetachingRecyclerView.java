/*
 * A RecyclerView that clears its adapter whenever it leaves the window, so a detached list stops
 * holding the adapter it was showing.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter when it is detached from the window.
 */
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views the old adapter created, after the
        // superclass has done its own detach work.
        this.swapAdapter(null, true);
    }
}
