/*
 * Lays out RecyclerView items as a scrollable grid with a fixed number of columns, filling rows
 * left to right. onLayoutChildren posts layoutRunnable, which measures each item and caches its
 * size under a "row,col" key. It then computes an absolute rect per position in content
 * coordinates, with each row stretched to one height, and attaches only the cells that overlap the
 * viewport. The scroll methods clamp the offsets and re-place visible children at rect minus
 * offset. They then add newly visible cells and recycle the rest. cellRects and cellAttached are
 * indexed by adapter position and must be filled by a layout pass before scrolling reads them.
 */
package com.obvetro.scanner.widget.excel;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * recyclerView表格布局管理器
 */
public class FormLayoutManager extends RecyclerView.LayoutManager {

    /**
     * 对齐方式：默认左上
     */
    private int alignFlags;

    /**
     * 水平滚动位置
     */
    protected int scrollX;

    /**
     * 垂直滚动位置
     */
    protected int scrollY;

    /**
     * 最大水平滚动位置
     */
    protected int maxScrollX;

    /**
     * 最大垂直滚动位置
     */
    protected int maxScrollY;

    /**
     * 缓存的item数量
     */
    protected int cachedItemCount;

    /**
     * 指定一页显示的数据量
     */
    private int pageSize;

    /**
     * 单元格区域集合
     */
    private List<Rect> cellRects = new ArrayList<>();

    /**
     * 单元格是否已布局
     */
    private List<Boolean> cellAttached = new ArrayList<>();

    /**
     * 单元格尺寸
     */
    public HashMap<String, CellSize> cellSizes = new HashMap<>();

    /**
     * 列数
     */
    public int columns;

    /**
     * 手动控制列数与自动控制列数标记
     */
    private boolean autoColumns = true;

    /**
     * 表格总宽度
     */
    private int totalWidth;

    /**
     * 表格总高度
     */
    private int totalHeight;

    /**
     * 表格布局绑定的recyclerView view
     */
    private RecyclerView recyclerView;
    /**
     * Recycler saved by onLayoutChildren for layoutRunnable, which runs later from the handler and
     * needs it to obtain views.
     */
    private RecyclerView.Recycler recycler;
    private Handler handler = new Handler();
    /**
     * Full layout pass. It first builds the geometry for every position, then attaches the views
     * for the cells that overlap the viewport at the current scroll offsets. Any exception is
     * caught and printed, which ends the pass without attaching views.
     */
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int currentRow = 0;
                for (int i = 0; i < getItemCount(); i++) {
                    // With columns 3, position 7 is row 2, column 1. This division requires
                    // columns to be positive.
                    int row = i / columns;
                    int col = i % columns;
                    View itemView = recycler.getViewForPosition(i);
                    int w = 0, h = 0;
                    String key = row + "," + col;
                    // Sizes cached per key survive later layouts until relayout or resetScroll
                    // clears them, so a cached cell is not measured again.
                    if (cellSizes.containsKey(key)) {
                        w = cellSizes.get(key).width;
                        h = cellSizes.get(key).height;
                    } else {
                        measureChildWithMargins(itemView, 0, 0);
                        w = getDecoratedMeasuredWidth(itemView);
                        h = getDecoratedMeasuredHeight(itemView);

                        if (cellSizes.size() > 0) {
                            int ow = 0, oh = 0;
                            // Only the first entry returned by the map iterator is compared.
                            // layoutMode starts at 0. A width mismatch throws while it is 2,
                            // otherwise it sets 1. A height mismatch throws while it is 1,
                            // otherwise it sets 2.
                            Iterator<CellSize> iterator = cellSizes.values().iterator();
                            if (iterator.hasNext()) {
                                CellSize oSize = iterator.next();
                                ow = oSize.width;
                                oh = oSize.height;
                            }
                            if (ow != w) {
                                if (layoutMode == 2) {
                                    throw new RuntimeException("多类型表格item的根布局要么宽都要一样，要么高都要一样，不能同时存在宽高都跟其他item不同的布局。");
                                }
                                layoutMode = 1;
                            }
                            if (oh != h) {
                                if (layoutMode == 1) {
                                    throw new RuntimeException("多类型表格item的根布局要么宽都要一样，要么高都要一样，不能同时存在宽高都跟其他item不同的布局。");
                                }
                                layoutMode = 2;
                            }
                        }

                        cellSizes.put(key, new CellSize(w, h));
                    }
                    // The first cell starts at 0,0. A new row starts at the left edge below the
                    // previous rect. The next column in a row sits right of the previous rect with
                    // the same top. E.g. with columns 2, item 0 of 100x40 gives (0,0,100,40). Item
                    // 1 of 80x60 gives (100,0,180,60). Item 2 of 100x40 then gives (0,60,100,100).
                    int l = 0, t = 0, r = w, b = h;
                    int size = cellRects.size();
                    if (size > 0) {
                        Rect preRect = cellRects.get(size - 1);
                        if (lastRow != row) {
                            lastRow = row;
                            lastColumn = col;
                            t += preRect.bottom;
                            b += preRect.bottom;
                        } else if (lastColumn != col) {
                            lastRow = row;
                            lastColumn = col;
                            l += preRect.right;
                            r += preRect.right;
                            t += preRect.top;
                            b += preRect.top;
                            if (b > preRect.bottom) {
                                preRect.bottom = b;

                                // Index of the first stored cell of the current row, e.g. 4 stored
                                // rects with columns 3 gives 4/3*3 = 3. Every stored rect of that
                                // row is stretched to the new bottom, so the row shares one
                                // height.
                                int rowStartIndex = cellRects.size() / columns * columns;
                                for (int idx = rowStartIndex; idx < cellRects.size(); idx++) {
                                    cellRects.get(idx).bottom = b;
                                }
                            } else if (b < preRect.bottom) {
                                // A shorter cell is extended down to the row's existing bottom.
                                b = preRect.bottom;
                            }
                        }
                    }
                    Rect cell = new Rect(l, t, r, b);
                    cellRects.add(cell);
                    cellAttached.add(false);
                    //矫正同一行的高度
                    if (currentRow == row) {
                        // Compares with the left neighbour's cached size. A taller cell raises the
                        // cached height of the earlier cells in the row, and a shorter one takes
                        // the neighbour's height. The first cell of a row has no neighbour key, so
                        // it is skipped.
                        CellSize cellSize = cellSizes.get(currentRow + "," + (col - 1));
                        if (cellSize != null) {
                            if (h > cellSize.height) {
                                int rowFirstIndex = row * columns;
                                for (int k = rowFirstIndex; k < i; k++) {
                                    cellSizes.get(row + "," + (k % columns)).height = h;
                                }
                            } else if (h < cellSize.height) {
                                cellSizes.get(key).height = cellSize.height;
                            }
                        }
                    } else {
                        currentRow = row;
                    }
                }
                // Called once the geometry of every cell is known but before any view of this pass
                // is attached.
                if (listener != null) {
                    listener.onLayoutFinished();
                }
                // Content size is read from the right and bottom edges of the last cell.
                Rect rect = cellRects.get(cellRects.size() - 1);
                totalWidth = rect.right;
                totalHeight = rect.bottom;
                // 右对齐：初始滚动到最右侧
                if ((alignFlags & 2) > 0 && maxScrollX == 0) {
                    // E.g. totalWidth 1200 and view width 1000 give maxScrollX 200, so the table
                    // opens scrolled 200 to the right. The zero test applies this only while no
                    // maximum has been set.
                    maxScrollX = totalWidth - getViewWidth();
                    scrollX = maxScrollX;
                }
                // 底部对齐：初始滚动到最底部
                if ((alignFlags & 4) > 0 && maxScrollY == 0) {
                    maxScrollY = totalHeight - getViewHeight();
                    scrollY = maxScrollY;
                }
                int r = 0, c = 0;
                // Finds the row and column of the first position whose rect overlaps the viewport.
                // r and c stay 0 if none does.
                for (int i = 0; i < getItemCount(); i++) {
                    if (Rect.intersects(getVisibleRect(), cellRects.get(i))) {
                        r = i / columns;
                        c = i % columns;
                        break;
                    }
                }

                int cellWidth = 0;
                int cellHeight = 0;
                // The smallest cached width and height give an upper bound on how many cells fit
                // across and down the viewport.
                for (CellSize value : cellSizes.values()) {
                    if (cellWidth == 0) {
                        cellWidth = value.width;
                        cellHeight = value.height;
                    } else {
                        if (value.width < cellWidth) {
                            cellWidth = value.width;
                        }
                        if (value.height < cellHeight) {
                            cellHeight = value.height;
                        }
                    }
                }
                // E.g. view height 500 and smallest cell height 40 give ceil(12.5) + 1 = 14 rows
                // to scan from row r. The extra row covers one that is only partly shown.
                int rowsToFill = (int) Math.ceil(getViewHeight() * 1.0f / cellHeight) + 1;
                int colsToFill = (int) Math.ceil(getViewWidth() * 1.0f / cellWidth) + 1;

                for (int x = r; x < r + rowsToFill; x++) {
                    for (int y = c; y < c + colsToFill && y < columns; y++) {
                        int idx = x * columns + y;
                        // A position past the last rect ends the pass, since no later row exists.
                        if (idx >= cellRects.size()) {
                            Message msg = handler.obtainMessage(100);
                            handler.handleMessage(msg);
                            return;
                        }
                        Rect cellRect = cellRects.get(idx);
                        if (Rect.intersects(getVisibleRect(), cellRect)) {
                            View cellView = recycler.getViewForPosition(idx);
                            // The minimum height makes the view fill its row's rect even when its
                            // own content is shorter.
                            cellView.setMinimumHeight(cellRect.height());
                            addView(cellView);
                            measureChildWithMargins(cellView, 0, 0);
                            // Rects are in content coordinates; subtracting the scroll offsets
                            // turns them into positions inside the RecyclerView.
                            layoutDecorated(cellView, cellRect.left - scrollX, cellRect.top - scrollY, cellRect.right - scrollX, cellRect.bottom - scrollY);
                        }
                    }
                }

                Message msg = handler.obtainMessage(100);
                handler.handleMessage(msg);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    };
    private int lastRow;
    private int lastColumn;
    /**
     * Starts at 0. It becomes 1 once a measured width differs from the compared entry and 2 once a
     * height differs. If both differ across items, layoutRunnable throws.
     */
    private int layoutMode = 0;

    /**
     * 是否允许竖向滚动
     */
    private boolean verticalScrollEnabled = true;

    /**
     * 是否允许横向滚动
     */
    private boolean horizontalScrollEnabled = true;

    /**
     * Optional; when non-null it is notified from layoutRunnable after the cell geometry is
     * computed.
     */
    public LayoutListener listener;

    /**
     * Shared initialisation; the byte only selects this signature. columns stays 0 here, so with
     * the single-argument constructor it must be set before layout.
     */
    private FormLayoutManager(RecyclerView recyclerView, byte dummy) {
        autoColumns = true;
        columns = 0;
        this.recyclerView = recyclerView;
    }

    /**
     * 构造函数，需要传入RecyclerView
     *
     * @param recyclerView  绑定了表格布局管理器的RecylerView对象
     */
    public FormLayoutManager(RecyclerView recyclerView){
        this(recyclerView, (byte) 0);
    }

    /**
     * @param columns 列数
     */
    public FormLayoutManager(int columns, RecyclerView recyclerView){
        this(recyclerView, (byte) 0);
        this.columns = columns;
    }

    /**
     * 列数变化后清空尺寸缓存并重新布局
     */
    public final void relayout(){
        // A zero count forces onLayoutChildren into its rebuild branch. Clearing cellSizes makes
        // every item be measured again.
        cachedItemCount = 0;
        cellSizes.clear();
        requestLayout();
    }

    /**
     * 单元格宽高
     */
    public static class CellSize {
        public int width;
        public int height;

        public CellSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * 重置滚动位置并清空尺寸缓存
     */
    public final void resetScroll(){
        // Moves the scroll to the stored maximums, which stay 0 unless right or bottom alignment
        // set them. Unlike relayout, it does not request a layout.
        scrollX = this.maxScrollX;
        scrollY = this.maxScrollY;
        cachedItemCount = 0;
        cellSizes.clear();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A changed item count invalidates the stored geometry, sending this call into the rebuild
        // branch.
        if (this.cachedItemCount != getItemCount()) {
            this.cachedItemCount = 0;
        }
        // With the same item count, the geometry is kept and visible children are rebound to their
        // adapter data in place. A zero-distance vertical scroll then re-places them and fills any
        // uncovered cells.
        if (this.cachedItemCount != 0 && this.recyclerView != null) {
            for (int i = 0; i < this.getChildCount(); i++) {
                View child = this.getChildAt(i);
                int position = this.getPosition(child);
                this.recyclerView.getAdapter().onBindViewHolder(this.recyclerView.getChildViewHolder(child), position);
            }
            this.scrollVerticallyBy(0, recycler, state);
        } else {

            // Rebuild: the count is recorded so the next layout with the same count takes the
            // cheap branch.
            this.cachedItemCount = getItemCount();
            this.recycler = recycler;
            // With no items, every view is scrapped and the count stays 0.
            if (getItemCount() == 0) {
                detachAndScrapAttachedViews(recycler);
                Message msg = handler.obtainMessage(100);
                handler.handleMessage(msg);
                return;
            }
            // With autoColumns false, columns come from item count over pageSize, e.g. 40 items
            // and pageSize 10 give 4 columns. Otherwise the configured value is kept.
            columns = autoColumns ? columns : getItemCount() / pageSize;

            cellAttached.clear();
            cellRects.clear();

            // lastRow and lastColumn are reset so the new pass places its first cell at the
            // origin.
            detachAndScrapAttachedViews(recycler);
            lastRow = 0;
            lastColumn = 0;

            // Removing a pending run keeps a single pass queued. Posting runs it after this method
            // returns, so no children exist until then.
            handler.removeCallbacks(layoutRunnable);
            handler.post(layoutRunnable);
        }
    }

    private int getViewHeight() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    private int getViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public boolean canScrollVertically() {
        return this.verticalScrollEnabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        return this.horizontalScrollEnabled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Before the posted pass has attached any view there is nothing to move, and the full dy
        // is reported as consumed.
        if (getChildCount() <= 0) return dy;

        // The offset is clamped to 0 and totalHeight minus the view height, or 0 when the content
        // is shorter. E.g. totalHeight 900, view 600, scrollY 250 and dy 100 give a limit of 300,
        // so dy becomes 50.
        if (scrollY + dy < 0) {
            dy = -scrollY;
        } else if (scrollY + dy > (totalHeight < getViewHeight() ? 0 : totalHeight - getViewHeight()) ) {
            dy = (totalHeight < getViewHeight() ? 0 : totalHeight - getViewHeight()) - scrollY;
        }
        scrollY += dy;

        Rect visibleRect = getVisibleRect();
        List<Integer> recycleRects = new ArrayList<>();
        List<View> recycleViews = new ArrayList<>();

        //把不可见区域的view先缓存起来
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            int position = getPosition(child);
            Rect childRect = cellRects.get(position);
            // Children that left the viewport are only collected here. Those still visible are
            // moved to the new offset and marked attached.
            if (!Rect.intersects(childRect, visibleRect)) {
                recycleRects.add(position);
                recycleViews.add(child);
            } else {
                layoutDecoratedWithMargins(child, childRect.left - scrollX, childRect.top - scrollY, childRect.right - scrollX, childRect.bottom - scrollY);
                cellAttached.set(position, true);
            }
        }
        View lastView = getChildAt(getChildCount() - 1);
        View firstView = getChildAt(0);
        int lastPos = getPosition(lastView);
        int firstPos = getPosition(firstView);
        // Scanning forward from the first child's position when moving down, or backward from the
        // last child's position when moving up, reaches the cells that can newly appear.
        // fillItemVertically skips any cell already attached.
        if (dy >= 0) {
            for (int i = firstPos; i < getItemCount(); i++) {
                fillItemVertically(i, recycler, false);
            }
        } else {
            for (int i = lastPos; i >= 0; i--) {
                fillItemVertically(i, recycler, true);
            }
        }

        // Recycling comes after filling, so cells that just left still count as attached during
        // the fill and are not added again.
        for (int i = 0; i < recycleViews.size(); i++) {
            removeAndRecycleView(recycleViews.get(i), recycler);
            cellAttached.set(recycleRects.get(i), false);
        }

        return dy;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Same procedure as scrollVerticallyBy, applied to the horizontal offset and totalWidth.
        if (getChildCount() <= 0) return dx;

        if (scrollX + dx < 0) {
            dx = -scrollX;
        } else if (scrollX + dx > (totalWidth < getViewWidth() ? 0 : totalWidth - getViewWidth()) ) {
            dx = (totalWidth < getViewWidth() ? 0 : totalWidth - getViewWidth()) - scrollX;
        }
        scrollX += dx;

        Rect visibleRect = getVisibleRect();
        List<Integer> recycleRects = new ArrayList<>();
        List<View> recycleViews = new ArrayList<>();

        //把不可见区域的view先缓存起来
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            int position = getPosition(child);
            Rect childRect = cellRects.get(position);
            if (!Rect.intersects(childRect, visibleRect)) {
                recycleRects.add(position);
                recycleViews.add(child);
            } else {
                layoutDecoratedWithMargins(child, childRect.left - scrollX, childRect.top - scrollY, childRect.right - scrollX, childRect.bottom - scrollY);
                cellAttached.set(position, true);
            }
        }
        View lastView = getChildAt(getChildCount() - 1);
        View firstView = getChildAt(0);
        int lastPos = getPosition(lastView);
        int firstPos = getPosition(firstView);
        if (dx >= 0) {
            for (int i = firstPos; i < getItemCount(); i++) {
                fillItemHorizontally(i, recycler, false);
            }
        } else {
            for (int i = lastPos; i >= 0; i--) {
                fillItemHorizontally(i, recycler, true);
            }
        }

        for (int i = 0; i < recycleViews.size(); i++) {
            removeAndRecycleView(recycleViews.get(i), recycler);
            cellAttached.set(recycleRects.get(i), false);
        }

        return dx;
    }

    /**
     * 填充垂直滚动中的item，并标记为已布局
     */
    private void fillItemVertically(int position, RecyclerView.Recycler recycler, boolean headOrTail) {
        Rect visibleRect = getVisibleRect();
        Rect childRect = cellRects.get(position);
        if (Rect.intersects(visibleRect, childRect) && !cellAttached.get(position)) {
            View child = recycler.getViewForPosition(position);
            // Backward fills insert at child index 0, ahead of the existing children.
            if (headOrTail) {
                addView(child, 0);
            } else {
                addView(child);
            }
            // The minimum height stretches the view to its row's shared height before measuring.
            child.setMinimumHeight(childRect.height());
            measureChildWithMargins(child, 0, 0);
            layoutDecoratedWithMargins(child, childRect.left - scrollX, childRect.top - scrollY, childRect.right - scrollX, childRect.bottom - scrollY);
            cellAttached.set(position, true);
        }
    }

    /**
     * 填充水平滚动中的item，并标记为已布局
     */
    private void fillItemHorizontally(int position, RecyclerView.Recycler recycler, boolean headOrTail) {
        Rect visibleRect = getVisibleRect();
        Rect childRect = cellRects.get(position);
        // Only cells that overlap the viewport and are not yet attached get a view, so repeated
        // scans add nothing twice.
        if (Rect.intersects(visibleRect, childRect) && !cellAttached.get(position)) {
            View child = recycler.getViewForPosition(position);
            if (headOrTail) {
                addView(child, 0);
            } else {
                addView(child);
            }
            child.setMinimumHeight(childRect.height());
            measureChildWithMargins(child, 0, 0);
            layoutDecoratedWithMargins(child, childRect.left - scrollX, childRect.top - scrollY, childRect.right - scrollX, childRect.bottom - scrollY);
            cellAttached.set(position, true);
        }
    }

    private Rect getVisibleRect() {
        // The viewport in content coordinates, the same space as cellRects: the scroll offset plus
        // padding on each side.
        return new Rect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(), scrollX + getWidth() - getPaddingRight(), scrollY + getHeight() - getPaddingBottom());
    }

    @Override
    public int computeVerticalScrollOffset(@NonNull RecyclerView.State state) {
        // Scroll bar values are in content pixels. The offset is the scroll position, the range is
        // the content size and the extent is the padded view size.
        return this.scrollY;
    }

    @Override
    public int computeVerticalScrollRange(@NonNull RecyclerView.State state) {
        return totalHeight;
    }

    @Override
    public int computeVerticalScrollExtent(@NonNull RecyclerView.State state) {
        return getViewHeight();
    }

    @Override
    public int computeHorizontalScrollOffset(@NonNull RecyclerView.State state) {
        return scrollX;
    }

    @Override
    public int computeHorizontalScrollRange(@NonNull RecyclerView.State state) {
        return totalWidth;
    }

    @Override
    public int computeHorizontalScrollExtent(@NonNull RecyclerView.State state) {
        return getViewWidth();
    }

    public interface LayoutListener {
        /**
         * 布局完成回调
         */
        void onLayoutFinished();
    }

}
