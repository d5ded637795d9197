/*
 * Grid layout manager that, on tablets, changes its column count when attached so that columns
 * keep about the width they would have across the full screen. On attach it keeps a weak reference
 * to the RecyclerView and recalculates from the stored span count. If the view has no width yet, a
 * one-shot layout listener repeats the calculation once it has one. setSpanCount is overridden to
 * remember each value, which becomes the base for the next calculation.
 */
package com.ixlerel.dev14133.app171910;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached RecyclerView alive. It is cleared on detach,
     * and later calculations then return the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * Holds the last value passed to setSpanCount. Each reattach recalculates from it, so the
     * target column width follows the previous result.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the input unchanged on phones, with no RecyclerView, or before layout. In the last
     * case it registers a listener that applies the real result later.
     */
    protected final int calculateSpanCount(int spanCount) {
        int result = spanCount;
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // not laid out yet: recalculate once the layout is done
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                int rvWidthCurrent = recyclerView.getWidth();
                int screenWidth = 0;
                if (ScreenUtils.isTablet(context)) {
                    screenWidth = ScreenUtils.getScreenWidth(context);
                    // The target width is the screen split into spanCount columns. Example: a 1200
                    // screen and spanCount 4 give 300. A list 900 wide then tries 1 (900, off by
                    // 600), 2 (450, off by 150) and 3 (300, off by 0). At 4 (225, off by 75) the
                    // offset grows, so the loop stops and 3 is chosen.
                    int colWidthCurrent = screenWidth / spanCount;
                    // try span counts from 1 up to 8 above the current one
                    int maxIter = 9;
                    int offsetBest = Integer.MAX_VALUE;
                    int offsetPrev = Integer.MAX_VALUE;
                    int spanCountBest = spanCount;
                    // Counts from 1 upward are tried, so a narrower list gets fewer columns. The
                    // search stops as soon as the offset starts growing.
                    for (int i = 1 - spanCount; i < maxIter; i ++) {
                        int spanCountNew = spanCount + i;
                        int colWidthNew = rvWidthCurrent / spanCountNew;
                        int offsetCurr = Math.abs(colWidthNew - colWidthCurrent);
                        if (offsetCurr < offsetBest) {
                            offsetBest = offsetCurr;
                            spanCountBest = spanCountNew;
                        } else if (offsetCurr > offsetPrev) {
                            result = spanCountBest;
                            break;
                        }
                        offsetPrev = offsetCurr;
                    }
                    // The best count found is the result whether the loop broke early or ran to
                    // its end.
                    result = spanCountBest;
                } else {
                    screenWidth = rvWidthCurrent;
                }
            }
        }
        return result;
    }

    /**
     * Holds the RecyclerView strongly until it fires.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once. Below Jelly Bean only the
            // older, deprecated method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
