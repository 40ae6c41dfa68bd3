/*
 * Turns horizontal drags, flings and taps into page changes over pages set one view-width apart;
 * the titles list sets how many pages there are. It tracks the offset in its own scrollX field and
 * never scrolls its content. Positions leave only through PageListener calls, and taps through
 * TapListener. onInterceptTouchEvent takes over horizontal drags that no child can scroll, and
 * onTouchEvent follows the finger and picks a target page on release. smoothScrollToItem then
 * animates scrollX with a Scroller, stepped by computeScroll and re-triggered by ScrollHandler.
 * targetItem is the page being headed to; currentItem is the page last reported as selected.
 */
package com.obvetro.scanner.widget.slider;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Slider extends RelativeLayout {

    private Scroller scroller;
    private ScrollHandler handler;

    /**
     * Virtual offset in pixels, with page n at n * getWidth(). Because it is an int, the
     * fractional part of each finger move is dropped when added.
     */
    private int scrollX = 0;
    private int currentItem;//当前页从0开始计算
    private int targetItem;

    private List<String> titles = new ArrayList<>();
    private PageListener listener;

    private TapListener clickListener;

    private int touchSlop;

    //是否是快滑到了
    private boolean flinging = false;

    private float downX;
    private float downY;
    private float lastX;
    private float pressX;
    private float pressY;


    private float deltaX;
    private float deltaY;
    private float swipeDistance;


    //是否拦截
    private boolean intercepting = false;
    /**
     * A fling handled here sets flinging, so that ACTION_UP skips its own page choice; flinging is
     * cleared on each UP and CANCEL.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
        /**
         * 快速滑动时直接切换到相邻页，否则交给抬起时的判断
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) > 300.0f) {
                flinging = true;
                // A positive velocity (finger moving right) goes back one page and a negative one
                // goes forward one, clamped at the first and last page; e.g. targetItem 2 with
                // velocityX 800 becomes 1.
                targetItem = velocityX > 0&&targetItem > 0 ?targetItem - 1: velocityX < 0 && targetItem < titles.size() -1 ? targetItem + 1: targetItem;

                // Dropping the reference means smoothScrollToItem finds no scroller to abort and
                // starts a new one from the current scrollX.
                if (scroller != null){
                    scroller = null;
                }

                smoothScrollToItem(targetItem);
            } else {
                flinging = false;
            }
            return true;
        }
    });

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Minimum movement in pixels that counts as a drag rather than a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 页面滚动和选中的回调
     */
    public interface PageListener {
        void onPageScrolled(int currentIndex, float currentOffset, int currentOffsetPixels);

        void onPageSelected(int currentIndex);
    }


    /**
     * 返回的ID，从0开始
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Jumps without animation, and the listener hears onPageSelected before the fields change.
     * scrollX uses the current width, and onLayout recomputes it if the width was 0 or changes
     * later.
     */
    public void setCurrentItem(int position) {
        if (listener != null){
            listener.onPageSelected(position);
        }
        scrollX = getWidth() * position;
        currentItem = position;
        targetItem = position;
    }

    public List<String> getTitles() {
        return titles;
    }

    public void setTitles(List<String> titles) {
        // The list is kept by reference, and its size is the page count used for clamping and
        // canScrollHorizontally.
        this.titles = titles;
    }

    public PageListener getListener() {
        return listener;
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    public interface TapListener{
        void onTap(MotionEvent event);
    }

    /**
     * 点击事件接口实现
     * @param listener
     */
    public void setOnClickListener(TapListener listener){
        this.clickListener = listener;
    }

    /**
     * 平滑滚动到目标的调用
     * @param position
     */
    public final void smoothScrollToItem(int position){
        // Example: width 1080, scrollX 1300 and position 1 give a 100 ms scroll of -220 px. The
        // invalidate makes the framework call computeScroll, which drives each step.
        targetItem = position;
        if (scroller != null && !scroller.isFinished()){
            scroller.abortAnimation();
        }

        scroller = new Scroller(getContext());

        scroller.startScroll(scrollX, //开始X
                0, //Y
                getWidth() * position - scrollX, //偏移X
                0, //偏移Y
                100); //动画时间ms
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Created lazily in computeScroll, which runs on the UI thread, so the handler posts to
        // that thread's looper.
        if (handler == null) {
            handler = new ScrollHandler(this);
        }
        if (scroller == null){
            return;
        }
        // While the scroller runs, each step posts message 0, which invalidates about 50 ms later,
        // so a 100 ms snap gets only a few steps. scrollX advances before curX is read, so
        // listeners see the current step's position, including the final one.
        if (scroller.computeScrollOffset()) {

            //滚动没有结束
            //更新滚动坐标
            scrollX = scroller.getCurrX();
            int curX = scrollX;
            // Truncation picks the page at or left of curX. A selection is reported only when curX
            // lands exactly on a page boundary, e.g. width 1080 and curX 2160 give page 2.
            int page = (int) (curX * 1.0f / getWidth());
            //已经滚动到了下一页
            if (page > currentItem && scrollX * 1.0f == getWidth() * page) {
                if (listener != null) {
                    listener.onPageSelected(page);
                }
                currentItem = page;
            }

            if (page < currentItem && scrollX * 1.0f == getWidth() * page){
                if (listener != null) {
                    listener.onPageSelected(page);
                }
                currentItem = page;
            }

            //持有listener
            if (listener != null) {
                // The offset is relative to currentItem, so it is negative while moving toward an
                // earlier page that has not been reached yet.
                int difX = curX - currentItem * getWidth();
                listener.onPageScrolled(currentItem, difX * 1.0f / getWidth(), difX);
            }
            //没有滚动完，发送信号继续滚动
            handler.sendEmptyMessageDelayed(0, 50);
        } else {
            //统一回调的地方
            scrollX = scroller.getFinalX();
            //滑动到整数页
            int page = (int) (scrollX * 1.0f / getWidth());
            if (scrollX * 1.0f == getWidth() * page && currentItem != page){
                if (listener != null) {
                    listener.onPageSelected(page);
                }
                currentItem = page;
            }
            // With the scroller cleared, later computeScroll calls return early until the next
            // smoothScrollToItem.
            scroller = null;

        }

    }

    /**
     * 能否水平滚动
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // direction < 0 表示向左，> 0 表示向右
        return direction < 0 ? scrollX > 0 : direction > 0 && scrollX < getWidth() * (titles.size() - 1);
    }


    /**
     * Holds the Slider weakly so pending delayed messages do not keep the view alive; message 0
     * only invalidates, which leads to the next computeScroll.
     */
    static final class ScrollHandler extends Handler {

        private WeakReference<Slider> sliderRef;

        private ScrollHandler(Slider slider) {
            sliderRef = new WeakReference<>(slider);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            Slider slider = (Slider) sliderRef.get();
            if (msg.what == 0 && slider != null){
                slider.invalidate();
            }
        }
    }


    /**
     * 横向拉动且子view不能横向滚动时拦截事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Velocity is tracked from the first event here, because events may reach onTouchEvent
        // only after interception starts.
        this.trackVelocity(event);
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The gesture detector needs the DOWN event to recognize a later fling.
                gestureDetector.onTouchEvent(event);
                intercepting = false;
                downX = x;
                downY = y;

                // Recorded here because, once this view intercepts, onTouchEvent gets only the
                // later MOVE events; its first MOVE then applies the whole distance since DOWN.
                pressX = x;
                lastX = x;

                break;
            case MotionEvent.ACTION_MOVE:

                deltaX = x - downX;
                deltaY = y - downY;



                //是否是一个拉动行为
                boolean pull = Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > touchSlop;

                //监听到滑动,判断是否是拉动行为，并且拦截事件
                if (!pull) {
                    intercepting = false;
                    return intercepting;
                }
                //如果是拉动 需要子view不能继续拖动,否则会产生左右横移问题
                if (canChildScroll(this, false, deltaX, downX, downY)) {
                    intercepting = false;
                } else {
                    //根据滑动方向判断自身能否滚动
                    intercepting = canScrollHorizontally((int) -deltaX);
                }

                break;
        }
        return intercepting;
    }

    //对应viewpager可能出现子view也有滚动能力
    private boolean canChildScroll(View v, boolean checkV, float dx, float x, float y) {
        // Walks the children from the topmost down and converts x and y into each hit child's
        // coordinates, including the parent's scroll, then recurses. A view counts only when
        // checkV is true and it can scroll horizontally against dx.
        if (v instanceof ViewGroup) {
            ViewGroup grp = (ViewGroup) v;
            int sx = v.getScrollX();
            int sy = v.getScrollY();

            int childCount = grp.getChildCount();
            for (int i = childCount - 1; i >= 0; i--) {
                View child = grp.getChildAt(i);
                boolean result = x + sx >= child.getLeft()
                        && x + sx < child.getRight()
                        && y + sy >= child.getTop()
                        && y + sy < child.getBottom();
                if (result && canChildScroll(child, true, dx, x + sx - child.getLeft(), y + sy - child.getTop())) {
                    //子view可以滚动
                    return true;
                }
            }
        }
        //ViewCompat.canScrollHorizontally 可以向右滚或向左滚
        return checkV && ViewCompat.canScrollHorizontally(v, (int)(-dx));
    }

    private void trackVelocity(MotionEvent event) {
        // Obtained lazily and recycled on UP and CANCEL, so each gesture starts with a fresh
        // tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * 速度跟踪器
     */
    private VelocityTracker velocityTracker;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        this.trackVelocity(event);

        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                pressX = event.getX();
                lastX = event.getX();
                pressY = event.getY();


                break;

            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive dxMove, which moves toward the next page;
                // at the first or last page, a move past the edge is zeroed.
                float dxMove = lastX - event.getX();
                int s = titles.size();

                if ((scrollX >= (s - 1) * getWidth() && dxMove > 0) || (scrollX <= 0 && dxMove < 0)) {
                    dxMove = 0;
                }

                // A lastX of 0 is treated as having no previous point, so that move only records
                // the position.
                if (lastX != 0) {
                    scrollX += dxMove;
                    if (listener != null) {
                        int difX = scrollX - currentItem * getWidth();
                        listener.onPageScrolled(currentItem, difX * 1.0f / getWidth(), difX);
                    }
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
                flinging = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // On cancel, the offset snaps back to the current target page.
                smoothScrollToItem(targetItem);
                break;
            case MotionEvent.ACTION_UP:
                int xVel = 0;
                swipeDistance = event.getX() - pressX;


                // velocityTracker is non-null here because trackVelocity ran at the start of this
                // call; computeCurrentVelocity(1000) gives pixels per second.
                this.velocityTracker.addMovement(event);
                this.velocityTracker.computeCurrentVelocity(1000);
                xVel = (int)velocityTracker.getXVelocity();


                if (!flinging) {
                    int currentItem = this.targetItem;
                    int count = this.titles != null ? this.titles.size() : 0;
                    boolean isSetCurrent = false;
                    // Above 300 px/s, a rightward release goes back a page and a leftward one goes
                    // forward; otherwise a drag over half the width does the same. E.g. width 1080
                    // and a slow drag of -600 px: -600 < -540, so the next page.
                    if (Math.abs(xVel) > 300) {
                        if (xVel > 0 && currentItem > 0) {
                            isSetCurrent = true;
                            --currentItem;
                        } else if (xVel < 0 && currentItem < count - 1) {
                            isSetCurrent = true;
                            ++currentItem;
                        }
                    } else if (this.swipeDistance > (float) (this.getWidth() / 2) && currentItem > 0) {
                        isSetCurrent = true;
                        --currentItem;
                    } else if (this.swipeDistance < 0 && this.swipeDistance < -(float) (this.getWidth() / 2) && currentItem < count - 1) {
                        isSetCurrent = true;
                        ++currentItem;
                    }

                    if (isSetCurrent) {
                        this.targetItem = currentItem;
                    }
                    // Always animates, even with no change, which snaps a partial drag back to the
                    // target page.
                    smoothScrollToItem(currentItem);
                }
                flinging = false;

                if (velocityTracker != null) {// 关闭回收Tracker
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                float upX = event.getX();
                float upY = event.getY();

                // A release within touchSlop of the press on both axes counts as a tap and goes to
                // the TapListener, after the snap animation has started.
                boolean isMoved = Math.abs(pressY - upY) > touchSlop || Math.abs(pressX - upX) > touchSlop;
                //可以调用点击事件
                if (!isMoved){
                    if (clickListener != null){
                        clickListener.onTap(event);
                    }
                }
                    break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-anchors scrollX to the current page after each layout, so a size change keeps the
        // same page but discards any partial offset.
        this.scrollX = this.currentItem * this.getWidth();
    }


}
