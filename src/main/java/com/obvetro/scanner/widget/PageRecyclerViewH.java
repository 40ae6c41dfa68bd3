package com.obvetro.scanner.widget;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Horizontal RecyclerView of full-width pages that moves one page per swipe. When a scroll comes
 * to rest on a page other than the last one reported, the listener hears onPageChange; a swipe
 * past the first or the last page gives onLoadMore(true) or onLoadMore(false).
 */
public class PageRecyclerViewH extends RecyclerView {

    public interface CustomListener {
        void onPageChange(int page);

        /** isPre: the swipe went before the first page; false: past the last page. */
        void onLoadMore(boolean isPre);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private CustomListener customListener;
    private int currentItem = 0;
    /** The page last given to onPageChange; none yet, so the first rest is always reported. */
    private int reportedItem = NO_POSITION;
    private int touchSlop;
    private float downX;

    public PageRecyclerViewH(Context context) {
        this(context, null);
    }

    public PageRecyclerViewH(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        snapHelper.attachToRecyclerView(this);
    }

    public void setCustomListener(CustomListener listener) {
        this.customListener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Sets the current page number only; callers move the list themselves with scrollToPosition
     * or smoothScrollToPosition.
     */
    public void setCurrentItem(int item) {
        this.currentItem = item;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getLayoutManager() == null) {
            return;
        }
        View page = snapHelper.findSnapView(getLayoutManager());
        if (page == null) {
            return;
        }
        int position = getChildAdapterPosition(page);
        if (position == NO_POSITION) {
            return;
        }
        currentItem = position;
        if (position != reportedItem) {
            reportedItem = position;
            if (customListener != null) {
                customListener.onPageChange(position);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // At an end the list cannot move, so a swipe there asks for more pages.
                if (customListener != null && Math.abs(dx) > touchSlop) {
                    if (dx > 0 && !canScrollHorizontally(-1)) {
                        customListener.onLoadMore(true);
                    } else if (dx < 0 && !canScrollHorizontally(1)) {
                        customListener.onLoadMore(false);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
