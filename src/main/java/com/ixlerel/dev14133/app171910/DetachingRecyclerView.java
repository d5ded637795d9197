package com.ixlerel.dev14133.app171910;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Drops the adapter when detached so it does not keep the view hierarchy alive.
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so no adapter-held view
        // outlives the window detach.
        swapAdapter(null, true);
    }
}
