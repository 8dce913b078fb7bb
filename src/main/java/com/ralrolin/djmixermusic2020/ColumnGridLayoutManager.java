/*
 * Grid layout manager that sets its column count when attached to a RecyclerView. On large screens
 * it picks the count whose column width comes closest to the screen width divided by the current
 * count; otherwise it keeps the current count. If the view has no width yet, it registers a
 * one-shot layout listener that reruns the calculation later. The spanCount field tracks the
 * superclass value through the setSpanCount override, so each calculation starts from the latest
 * count.
 */
package com.ralrolin.djmixermusic2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep a detached view alive; it is reset to an empty
     * reference on detach.
     */
    protected WeakReference<RecyclerView>
            recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {

        super(context, spanCount);

    }

    /**
     * Returns the count unchanged when there is no view or the screen is not large, and also when
     * the width is 0, in which case a listener redoes the calculation after layout.
     */
    protected final int computeSpanCount(int initialSpanCount) {

        int spanCount = initialSpanCount;
        RecyclerView recyclerView = this.recyclerViewRef.get();

        if (null == recyclerView) {

            return spanCount;

        } // end if

        if (0 == recyclerView.getWidth()) {

            // Not laid out yet: recompute once the layout is done.

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(
                    recyclerView));

        } else {

            int recyclerWidth = recyclerView.getWidth();
            Context context = recyclerView.getContext();

            if (ScreenUtils.isLargeScreen(context)) {

                // Pick the span count whose column width is closest to the preferred width.

                int columnSize = ScreenUtils.getScreenWidth(context) / spanCount;
                int minDiff = Integer.MAX_VALUE;
                int lastMinDiff = Integer.MAX_VALUE;
                int optimumCount = spanCount;

                for (int count = spanCount; count < spanCount + 9; ++count) {

                    int columnWidth = recyclerWidth / count;
                    int diff = Math.abs(columnWidth - columnSize);

                    if (diff < minDiff) {

                        // This column width is closest to the desired size.

                        optimumCount = count;
                        minDiff = diff;

                    } else if (diff > lastMinDiff) {

                        // Width is now progressively worse.
                        break;

                    } // end if

                    lastMinDiff = diff;

                } // end for

                spanCount = optimumCount;

            } // end if

        }

        return spanCount;

    } // end computeSpanCount

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Starts from the stored count and overwrites it with the result.
        setSpanCount(computeSpanCount(this.spanCount));

    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);

    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);
        this.spanCount = spanCount;

    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;

        }


        @Override
        public final void onGlobalLayout() {

            final View view = this.recyclerView;

            // The listener removes itself first, so it runs only once per registration; APIs older
            // than Jelly Bean only have the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            } // end if

            GridLayoutManager gridLayoutManager =
                    ((GridLayoutManager) this.recyclerView.getLayoutManager());

            // If the width is still 0, computeSpanCount registers a new updater.
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));

        } // end onGlobalLayout

    } // end SpanCountUpdater class

}
