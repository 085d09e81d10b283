package com.Lorvorix.FreeAnimalSoundRingtone;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that may add columns so the column width matches the width each column would get across
 * the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columns;

    public ColumnGridLayoutManager(final Context context, int columns) {
        super(context, columns);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count a caller sets is the configured count that each recompute starts from; the
        // adapted counts go straight to super.
        columns = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int defaultCount) {
        final RecyclerView view = recyclerViewRef.get();
        if (view == null)
            return defaultCount;

        // Width is 0 before the first layout, so the computation waits for a layout pass and the
        // configured count is used until then.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(view));
            return defaultCount;
        }

        int spanCount = defaultCount;

        final Context context = view.getContext();
        if (DisplayUtils.shouldAdaptColumns(context)) {
            final int containerWidth = view.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            // This is the target column width in pixels. With a 1080 px screen and 3 columns, the
            // target is 360. In an 1800 px container, the loop tries 3→600, 4→450, 5→360 and
            // 6→300; the delta rises at 6, so the loop stops and 5 is chosen.
            final int targetWidth = screenWidth / spanCount;
            int smallestDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            // Try the configured count and up to 8 more, stopping once the column width moves away from the target.
            for (int i=0; i < 9; ++i) {
                final int testCount = defaultCount + i;
                final int delta = Math.abs((containerWidth / testCount) - targetWidth);
                if (delta < smallestDelta) {
                    smallestDelta = delta;
                    spanCount = testCount;
                } else if (delta > lastDelta) {
                    break;
                }
                lastDelta = delta;
            }
        } else {
            spanCount = defaultCount;
        }

        return spanCount;
    } // end computeSpanCount()


    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View layout = recyclerView;
            // The listener removes itself first so it runs only once. Before Jelly Bean, the
            // removal method had the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        } // onGlobalLayout()

    } // end inner class SpanCountLayoutListener

} // end class ColumnGridLayoutManager
