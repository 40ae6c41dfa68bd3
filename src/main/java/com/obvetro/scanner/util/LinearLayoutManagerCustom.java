package com.obvetro.scanner.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * LinearLayoutManager for lists whose data is changed from worker threads: a layout pass that
 * meets the list mid-change ("Inconsistency detected") is dropped instead of crashing; the next
 * notify lays it out again.
 */
public final class LinearLayoutManagerCustom extends LinearLayoutManager {

    public LinearLayoutManagerCustom(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            AppLogger.logException(AppLogger.errorTag, "onLayoutChildren", e);
        }
    }
}
