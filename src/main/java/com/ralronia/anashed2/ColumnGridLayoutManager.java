package com.ralronia.anashed2;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** A GridLayoutManager that computes spanCount automatically from a given grid width. */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> viewRef;
    /**
     * Mirrors the span count of the superclass and is kept in step by the setSpanCount override.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor. Each calculation starts from it, so attaching the
     * view again does not raise the count once more.
     */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
        // No view is attached yet.
        viewRef = new WeakReference<RecyclerView>(null);
    }

    /** Computes the best column span count. */
    protected final int calculateSpanCount(int spanCount){
        RecyclerView view = viewRef.get();
        // With no view attached, there is no width to measure, so the count is returned unchanged.
        if (view == null) {
            return spanCount;
        }
        // A zero width means the view has not been laid out yet, so the count is computed again
        // after layout.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(view));
            return spanCount;
        }
        Context context = view.getContext();
        if (LayoutUtils.isColumnLayoutEnabled(context)) {
            // Target column width for the current span count.
            int targetColumnWidth = LayoutUtils.getGridWidth(context) / spanCount;
            int columnWidth = 0;
            int bestSpanCount = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // Try up to nine span counts from the given one and keep the one whose
            // column width is closest to the target.
            for (int i = 0; i < 9; ++i) {
                int candidateSpanCount = spanCount + i;
                columnWidth = view.getWidth() / candidateSpanCount;
                int diff = Math.abs(columnWidth - targetColumnWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpanCount = candidateSpanCount;
                } else if (diff > prevDiff) {
                    // The difference is growing again, stop early.
                    break;
                }
                prevDiff = diff;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // viewRef must be set before calculateSpanCount, which reads the view from it.
        viewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference means later calculations keep the current count.
        viewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public GlobalLayoutListener(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove this listener from the view after global layout request is done.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)view.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }
}
