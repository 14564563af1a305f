/*
 * Makes a RecyclerView grid widen its column count on large screens, so each column stays near a
 * target width taken from DisplayUtils. setSpanCount stores the base count, and computeSpanCount
 * turns it into the count actually used when the view is attached. If the view has no width yet, a
 * one-shot layout listener repeats the computation once it is measured. Computed counts go
 * straight to GridLayoutManager, so the base is never overwritten.
 */
package com.solrino.bestdjremix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Points at the attached view only while attached, and is weak so the manager does not keep a
     * detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The base count: the value last passed to setSpanCount. Computed counts go to
     * GridLayoutManager directly, so they never become the base.
     */
    protected int spanCount;

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < 16) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes through the superclass setter, bypassing the override, so the base count stays
            // unchanged.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Falls back to the base count when detached, not yet measured, or on a small screen;
     * otherwise it tries base to base+8 columns.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return baseSpanCount;
        }
        Context context = recyclerView.getContext();
        if (!DisplayUtils.isLargeScreen(context)) {
            return baseSpanCount;
        }
        int width = recyclerView.getWidth();
        int targetColumnWidth = DisplayUtils.getBaseWidth(context) / baseSpanCount;
        int bestDifference = Integer.MAX_VALUE;
        int bestSpanCount = baseSpanCount;
        int previousDifference = Integer.MAX_VALUE;
        // Pick the span count whose column width comes closest to the target width
        for (int step = 0; step < 9; step++) {
            int candidate = baseSpanCount + step;
            int difference = Math.abs((width / candidate) - targetColumnWidth);
            if (difference < bestDifference) {
                bestSpanCount = candidate;
                bestDifference = difference;
            } else if (difference > previousDifference) {
                break;
            }
            previousDifference = difference;
        }
        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The count is computed again on each attach, since the view's width may differ.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
