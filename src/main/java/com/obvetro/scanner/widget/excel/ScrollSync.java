package com.obvetro.scanner.widget.excel;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolls a group of RecyclerViews together: whatever distance one of them scrolls, the others
 * scroll too, each along the axes its layout manager can scroll. So a table grid moves its column
 * titles sideways and its row titles up and down, and the other way round.
 */
public class ScrollSync {

    private final List<RecyclerView> views = new ArrayList<>();
    /** True while the others are being moved, so their own scroll events are not passed on. */
    private boolean syncing = false;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // A new drag on one list stops a fling still running on another.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !syncing) {
                for (RecyclerView view : views) {
                    if (view != recyclerView) {
                        view.stopScroll();
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (syncing) {
                return;
            }
            syncing = true;
            try {
                for (RecyclerView view : views) {
                    if (view != recyclerView) {
                        view.scrollBy(dx, dy);
                    }
                }
            } finally {
                syncing = false;
            }
        }
    };

    public void add(RecyclerView view) {
        views.add(view);
        view.addOnScrollListener(scrollListener);
    }
}
