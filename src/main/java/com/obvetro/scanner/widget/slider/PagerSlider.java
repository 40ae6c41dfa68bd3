/*
 * Shows a scrollable strip of text tabs, one per title of a linked Slider, and keeps it in step
 * with the Slider's paging. setViewPager builds the tabs and registers PageChangeHandler as the
 * Slider's page listener. From then on, page scroll callbacks move this strip and the indicator
 * dot, page selection restyles the tabs, and tab taps drive the Slider back through
 * setCurrentItem. currentPosition and pageOffset, written by the handler, are what onDraw reads to
 * place the dot, and lastScrollX is shared by every path that scrolls the strip. The tab count is
 * fixed from the Slider's titles when setViewPager runs, so the titles must be set first.
 */
package com.obvetro.scanner.widget.slider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.DeviceUtils;

import java.util.List;

public class PagerSlider extends HorizontalScrollView {

    /**
     * 属性表，没有记录状态，可以重用
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.textSize,
            android.R.attr.textColor
    };
    /**
     * 文字TAB的容器
     */
    LinearLayout tabContainer;
    /**
     * Set by setViewPager; the tab click handlers and the layout listener read it, so they only
     * work after that call.
     */
    Slider slider;
    /**
     * One handler instance registered with the Slider; it turns the Slider's page callbacks into
     * strip scrolling, tab restyling and redraws.
     */
    private final PageChangeHandler listener = new PageChangeHandler();
    /**
     * Optional outside listener; the handler forwards each scroll and selection to it after
     * updating this view.
     */
    public ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Number of tabs, fixed from the title list by setViewPager; zero makes onDraw and the scroll
     * paths return early.
     */
    int pageCount;
    //当前位置，也是item的位置
    int currentPosition = 0;
    private int selectedPosition = 0;

    /**
     * Fraction of the way from currentPosition toward the next tab, after onPageScrolled has
     * folded negative offsets into the previous page; onDraw moves the dot only when it is above
     * 0.
     */
    private float pageOffset = 0;     //偏移
    private Paint paint;        //画笔
    private int indicatorColor = 0xFF666666;

    private int underlineColor = 0x1A000000;
    /**
     * Left margin kept when scrolling to any tab but the first. It starts at 52 px and is replaced
     * on first layout with half the view width minus half the current tab's width, which centers a
     * tab of that width.
     */
    int scrollOffset = 52;
    /**
     * Starts as 1 and becomes whole pixels of 1 dp in the constructor; setUnderlineHeight takes
     * pixels.
     */
    private float underlineHeight = 1;

    /**
     * Starts as 12 sp, is converted to pixels in the constructor and is then overridden by
     * android:textSize if set; refreshTabStyles always applies it as pixels.
     */
    private int textSize = 12;
    private int textColor = 0xFF666666;
    /**
     * Defaults to the same color as textColor, so until setSelectedTextColor is called the
     * selected tab differs only by its one-pixel larger text.
     */
    private int selectedTextColor = 0xFF666666;
    /**
     * Last x passed to scrollTo; each scroll path compares against it so repeated callbacks with
     * the same position do not scroll again.
     */
    int lastScrollX = 0;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public PagerSlider(Context context) {
        this(context, null);
    }

    public PagerSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Stretches the tab row to the full width when the tabs together are narrower than this
        // view.
        setFillViewport(true);
        // ViewGroups skip onDraw by default; without this the underline and the dot would never be
        // drawn.
        setWillNotDraw(false);
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tabContainer.setLayoutParams(params);
        addView(tabContainer);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The int cast truncates, e.g. at density 1.5 the 1 dp underline becomes 1 px.
        underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, underlineHeight, dm);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, dm);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);

        textSize = a.getDimensionPixelSize(0, textSize);

        textColor = a.getColor(1, textColor);
        a.recycle();

        //设置画笔
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        setHorizontalFadingEdgeEnabled(true);
        // Fades the strip edges over 30 dp and turns off overscroll so the strip stops flat at
        // both ends.
        setFadingEdgeLength(DeviceUtils.dpToPx(30));
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Replaces any existing tabs with one inflated tab per title, styles the Slider's current item
     * as selected, and schedules a one-time centering for after the next layout.
     */
    public void setViewPager(final Slider viewPager) {


        this.slider = viewPager;
        // setListener replaces whatever page listener the Slider had before.
        viewPager.setListener(listener);
        tabContainer.removeAllViews();

        List<String> titles = slider.getTitles();
        pageCount = titles.size();

        LinearLayout.LayoutParams layoutParams;

        for (int i = 0; i < pageCount; i++) {
            final int position = i;
            View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_pagerslider_tv, tabContainer, false);

            TextView textView = (TextView) view.findViewById(R.id.tv_content);
            textView.setText(titles.get(i));

            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine();

            view.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Tapping the already current tab does nothing. setCurrentItem calls
                    // onPageSelected synchronously, so the tabs are restyled before the strip
                    // scrolls.
                    if (slider.getCurrentItem() != position) {
                        slider.setCurrentItem(position);
                        if (pageCount == 0) {
                            return;
                        }
                        int x = tabContainer.getChildAt(position).getLeft();
                        // The first tab scrolls flush left; other tabs keep scrollOffset pixels to
                        // their left, e.g. scrollOffset 490 and tab left 600 give scrollTo(110).
                        int extra = position > 0 ? scrollOffset : 0;
                        x -= extra;
                        if (x != lastScrollX) {
                            lastScrollX = x;
                            scrollTo(x, 0);
                        }
                    }
                }
            });

            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            tabContainer.addView(view, i, layoutParams);
        }

        selectedPosition = slider.getCurrentItem();
        refreshTabStyles();
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the centering runs once; newer
                // API levels use the non-deprecated removal method.
                if (Build.VERSION.SDK_INT > 16) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                currentPosition = slider.getCurrentItem();
                if (pageCount == 0) {
                    return;
                }

                View viewCenter = tabContainer.getChildAt(currentPosition);

                int centerHorizontal = (int) ((viewCenter.getLeft() + viewCenter.getRight()) / 2.0f);

                int selfWidth = getWidth();
                // This reduces to selfWidth / 2 minus half the tab width. Example: tab 600 to 700
                // in a 1080 px strip gives center 650 and scrollOffset 600 - (650 - 540) = 490.
                // Scrolling to 600 - 490 = 110 then puts that tab's center at 110 + 540 = 650.
                scrollOffset = (int) (viewCenter.getLeft() - ((float) centerHorizontal - selfWidth / 2.0f));


                //确定关联ViewPager的时候 设置最开始选择的position
                if (pageCount == 0) {
                    return;
                }
                // Brings the Slider's current tab into view using the same rule as a tab click.
                int x = tabContainer.getChildAt(currentPosition).getLeft();
                int extra = currentPosition > 0 ? scrollOffset : 0;
                x -= extra;
                if (x != lastScrollX) {
                    lastScrollX = x;
                    scrollTo(x, 0);
                }
            }
        });
    }

    /**
     * Receives the linked Slider's page callbacks and updates the shared position fields, the
     * strip scroll and the tab styles from them.
     */
    final class PageChangeHandler implements Slider.PageListener {
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            pageOffset = positionOffset;
            // Slider reports offsets relative to its current item, so moving back yields a
            // negative offset. This folds it into the previous page: position 2 with offset -0.25
            // becomes position 1 with offset 0.75, the form onDraw expects.
            if (positionOffset < 0 && position > 0) {
                //向左滑动 修正偏移
                position--;
                positionOffset = positionOffset + 1;
                currentPosition = position;
                pageOffset = positionOffset;
            }
            if (position < 0 || tabContainer.getChildAt(position) == null) {
                return;
            }

            // The strip follows the swipe in proportion to the tab's width. With offset 0.5 on a
            // 200 px tab starting at 600 and scrollOffset 490, it scrolls to 600 + 100 - 490 =
            // 210.
            int x = (int) (positionOffset * tabContainer.getChildAt(position).getWidth());
            if (pageCount != 0) {
                int pos = tabContainer.getChildAt(position).getLeft() + x;
                // No margin is kept only on the first tab at offset 0, matching the click and
                // layout paths.
                int indentation = position > 0 || x > 0 ? scrollOffset : 0;
                pos -= indentation;
                if (pos != lastScrollX) {
                    lastScrollX = pos;
                    scrollTo(pos, 0);
                }
            }

            invalidate();
            // The outside listener receives the position and offset after the negative-offset
            // correction.
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        /**
         * Selection clears the offset and restyles all tabs before notifying the outside listener.
         */
        public final void onPageSelected(int position) {
            currentPosition = position;
            pageOffset = 0;
            selectedPosition = position;
            refreshTabStyles();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
            invalidate();
        }

    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }




    /**
     * Measures this view with unconstrained width and height and returns the resulting height;
     * this replaces the measured size from the last layout pass.
     */
    public int getSvHeight() {
        this.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int height = this.getMeasuredHeight();
        return height;
    }

    /**
     * Resets every tab to textSize and textColor, then gives the selected tab selectedTextColor
     * and one extra pixel of size. It expects tabContainer to hold at least pageCount children, as
     * setViewPager ensures.
     */
    private void refreshTabStyles(){
        for (int i = 0; i < pageCount; i++){
            View tabView = tabContainer.getChildAt(i);
                if (tabView.findViewById(R.id.tv_content) instanceof TextView) {
                    TextView textView = (TextView) tabView.findViewById(R.id.tv_content);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    textView.setTextColor(textColor);
                    if(i == selectedPosition){
                        textView.setTextColor(selectedTextColor);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize+1);
                    }
                }
        }
    }

    //绘制
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || pageCount == 0) {
            return;
        }

        final int height = getHeight();
        //画下划线
        paint.setColor(underlineColor);
        // The underline spans the whole tab row rather than only the visible part, so it scrolls
        // with the tabs.
        canvas.drawRect(0, height - underlineHeight, tabContainer.getWidth(), height, paint);


        //选中指示圆点
        paint.setColor(indicatorColor);

        View currentTab = tabContainer.getChildAt(currentPosition);

        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();

        // Between pages the dot slides. With pageOffset 0.25, a current tab from 0 to 100 and a
        // next tab from 100 to 220, the line runs from 25 to 130, so the dot sits at 77.5.
        if (pageOffset > 0f && currentPosition < pageCount - 1) {
            View nextTab = tabContainer.getChildAt(currentPosition + 1);
            lineLeft = (pageOffset * nextTab.getLeft() + (1.0f - pageOffset) * lineLeft);
            lineRight = (pageOffset * nextTab.getRight() + (1.0f - pageOffset) * lineRight);
        }

        int dotRadius = DeviceUtils.dpToPx(2);
        //  cx - 要绘制的圆的中心的x坐标,cy - 圆心的y坐标
        float currentCenter = (lineLeft + lineRight) / 2.0f;
        // The dot has a 2 dp radius, and its center is 8 dp below the current tab's top, less half
        // the radius.
        canvas.drawCircle(currentCenter, currentTab.getTop() + DeviceUtils.dpToPx(8) - dotRadius / 2.0f, dotRadius, paint);
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    /**
     * Takes pixels and only redraws; the tabs are unaffected.
     */
    public void setUnderlineHeight(float underlineHeight) {
        this.underlineHeight = underlineHeight;
        invalidate();
    }

    /**
     * Interpreted as pixels, because refreshTabStyles applies it with COMPLEX_UNIT_PX.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        refreshTabStyles();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        refreshTabStyles();
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
        refreshTabStyles();
    }

    /**
     * Saved state carries only the current tab position; the selection and scroll offset come back
     * from the Slider.
     */
    static class SavedState extends BaseSavedState {
        int scrollPosition;

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            scrollPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(scrollPosition);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast requires a state object produced by this class's onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPosition = savedState.scrollPosition;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.scrollPosition = currentPosition;
        return savedState;
    }
}
