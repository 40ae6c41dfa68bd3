/*
 * Shows a bottom dialog with a horizontal strip of five filter previews for one page image and
 * reports the user's pick. The constructor copies the bitmap into an OpenCV Mat, fills filterItems
 * with types 0 to 4 and preselects the page's current filter. The adapter shows the original at
 * position 0 and renders the other previews on one worker thread from clones of that Mat, posting
 * each result to the UI thread. FilterListener gets onItemSelected per tap, onConfirm with the
 * selected filter, or onCancel. Dismissal recycles the previews and the bitmap and releases the
 * Mat after queued work.
 */
package com.obvetro.scanner.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.Filter;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * 滤镜选择对话框
 */
public final class FilterDialog {

    /**
     * 原始图片对应的Bitmap对象，弹窗关闭后被回收
     */
    private Bitmap sourceBitmap;
    /**
     * 原始图片对应的Mat对象（用于加滤镜）
     */
    Mat sourceMat;

    public Dialog dialog;
    RecyclerView recyclerView;
    List<Filter> filterItems = new ArrayList<>();
    FilterListener listener;
    private ScanProcess page;
    /**
     * Position in filterItems of the highlighted filter. It is read by onBindViewHolder, the item
     * click handler and the OK button, and stays 0 unless the page has a filter of type 0 to 4 or
     * the user taps another item.
     */
    int selectedIndex = 0;

    public FilterDialog(final Activity context, ScanProcess page, Bitmap bitmap, final FilterListener listener) {
        this.sourceBitmap = bitmap;
        this.sourceMat = new Mat();
        // The bitmap must still be valid here; its pixels are copied into sourceMat once, and
        // every filtered preview is made from that Mat, not from the bitmap.
        Utils.bitmapToMat(bitmap, sourceMat);
        this.listener = listener;
        this.page = page;
        this.dialog = new Dialog(context, R.style.MyDialog);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
        Window window = this.dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(R.layout.dialog_filter);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        WindowManager.LayoutParams params2 = window.getAttributes();
        params2.width = DeviceUtils.getScreenWidth();
        params2.dimAmount = 0f;
        window.setAttributes(params2);
        // This 100 ms slide-up on ll_parent is started in the constructor, before show(), and
        // plays in addition to the DialogWindowAnim window animation.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(100L);//动画时间
        anim.setRepeatCount(0);//设置循环
        anim.setFillAfter(true);//保持结束的位置
        anim.setInterpolator(new DecelerateInterpolator());
        final LinearLayout layoutContent = window.findViewById(R.id.ll_parent);
        layoutContent.startAnimation(anim);

        recyclerView = window.findViewById(R.id.rcv);
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Items are created in type order 0 to 4, so a list position matches the number given to
        // its Filter. The preview task passes the position to applyFilterByIndex, and the switch
        // below maps a page's type to the same position.
        filterItems.add(new Filter(0));
        filterItems.add(new Filter(1));
        filterItems.add(new Filter(2));
        filterItems.add(new Filter(3));
        filterItems.add(new Filter(4));

        final FilterAdapter adapter = new FilterAdapter();
        recyclerView.setAdapter(adapter);

        // A missing page filter, or a type outside 0 to 4, leaves selectedIndex at 0. For a page
        // filter of type 3, the item at position 3 is highlighted, and OK returns
        // filterItems.get(3) even without a tap.
        Filter filter = page.filter;
        if (filter != null) {
            switch (filter.type) {
                case 0:
                    selectedIndex = 0;
                    break;
                case 1:
                    selectedIndex = 1;
                    break;
                case 2:
                    selectedIndex = 2;
                    break;
                case 3:
                    selectedIndex = 3;
                    break;
                case 4:
                    selectedIndex = 4;
                    break;
            }
        }

        ImageView ivReturn = window.findViewById(R.id.iv_return);
        ivReturn.setImageDrawable(DrawableUtil.createTintedDrawable(0x88ffffff, R.drawable.handle_return, R.drawable.handle_return));
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
        ImageView ivOK = window.findViewById(R.id.iv_ok);
        ivOK.setImageDrawable(DrawableUtil.createTintedDrawable(0x88ffffff, R.drawable.handle_ok, R.drawable.handle_ok));
        ivOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Returns whatever selectedIndex points at, so confirming without tapping
                    // gives the preselected item, or position 0 when the page had no filter.
                    Filter filter = filterItems.get(selectedIndex);
                    listener.onConfirm(filter);
                }
                dismiss();
            }
        });

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //回收滤镜预览图
                for (int i = 1; i < filterItems.size(); i++) {
                    // The loop starts at 1 because position 0 displays sourceBitmap itself, which
                    // is recycled once below. Only holders still attached are found, so previews
                    // already scrolled out are not reached by this loop.
                    FilterAdapter.FilterViewHolder holder = (FilterAdapter.FilterViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        DrawableUtil.recycleImageView(holder.thumbnail);
                    }
                }
                // Queued preview tasks read only sourceMat and their captured position, not
                // filterItems, so clearing the list here does not affect them.
                filterItems.clear();
                recyclerView.removeAllViews();
                sourceBitmap.recycle();
                // The Mat is released on the worker after any thumbnail still using it.
                adapter.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        sourceMat.release();
                    }
                });
                // shutdown lets the already queued preview renders and the release finish, but any
                // execute call after this point is rejected.
                adapter.executor.shutdown();
                System.gc();
            }
        });
    }

    static {
        //加载OpenCV的本地库
        try {
            // Runs once when the class is first loaded, before any constructor creates a Mat; an
            // Exception thrown while loading is printed and logged under AppLogger's error tag.
            System.loadLibrary("opencv_java4");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }
    }

    public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Adds 5dp above and below every item and nothing at the sides.
            int spacing = DeviceUtils.dpToPx(5);
            outRect.set(0, spacing, 0, spacing);
        }
    }

    final class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        /**
         * A single thread runs tasks one at a time in submission order. Previews therefore render
         * one after another, and the release queued on dismiss runs after every earlier render.
         */
        private ExecutorService executor = Executors.newSingleThreadExecutor();

        public FilterAdapter() {
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_dialog_filter, parent, false);
            FilterViewHolder holder = new FilterViewHolder(view);
            // Each new holder gets its own state-list background on selectedView, built from two
            // colors and dp values of 5 and 2.
            StateListDrawable sl = DrawableUtil.createStateDrawable(
                    0xFF171F2A, CompatUtil.getColor2(R.color.themeSub),
                    DeviceUtils.dpToPx(5), DeviceUtils.dpToPx(2));
            CompatUtil.setViewBackground(holder.selectedView, sl);
            return holder;
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, final int position) {
            final FilterViewHolder viewHolder = (FilterViewHolder) holder;
            final Filter filter = filterItems.get(position);
            if (sourceBitmap == null) {
                viewHolder.thumbnail.setImageBitmap(null);
            } else {
                // Position 0 is the unfiltered original and is shown at once, with no work on the
                // executor.
                if (position == 0) {
                    viewHolder.thumbnail.setImageBitmap(sourceBitmap);
                } else {
                    // Every bind of a filtered position queues a new render, so a position
                    // scrolled back into view is rendered again.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ScanImageUtil imageUtil = new ScanImageUtil();
                            // Works on a clone so the filter never changes the shared sourceMat
                            // that later tasks also clone.
                            Mat mat = sourceMat.clone();
                            //apply filter
                            ScanImageUtil.applyFilterByIndex(position, mat);
                            final Bitmap bitmap1 = ScanImageUtil.matToBitmap(mat, false);
                            TaskRunner.prepare();
                            TaskRunner.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The holder may have been rebound to another position during
                                    // rendering. The bitmap is applied only if the holder still
                                    // shows this position; otherwise the result is dropped.
                                    if (viewHolder.getAdapterPosition() == position) {
                                        viewHolder.thumbnail.setImageBitmap(bitmap1);
                                    }
                                }
                            });
                        }
                    });
                }
            }
            viewHolder.nameText.setText(filter.name);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    // Takes the position from the clicked view at tap time, so it is current even
                    // if it changed after binding; a negative value (no position) ignores the tap.
                    int position = recyclerView.getChildAdapterPosition(view2);
                    if (position >= 0) {
                        final FilterViewHolder viewHolder2 = (FilterViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                        if (viewHolder2 != null) {
                            final Filter currentFilter = filterItems.get(position);
                            listener.onItemSelected(currentFilter);
                            viewHolder2.selectedView.setSelected(true);
                            // The old highlight is cleared only if its holder is on screen. An
                            // off-screen old item is corrected when it is bound again, by the
                            // check at the end of onBindViewHolder.
                            int oldPosition = selectedIndex;
                            selectedIndex = position;
                            FilterViewHolder viewHolder3 = (FilterViewHolder) recyclerView.findViewHolderForAdapterPosition(oldPosition);
                            if (viewHolder3 != null) {
                                viewHolder3.selectedView.setSelected(false);
                            }
                        }
                    }
                }
            });

            // Sets the highlight from selectedIndex on every bind, so a recycled holder never
            // keeps another item's selection state.
            viewHolder.selectedView.setSelected(selectedIndex == position);
        }

        @Override
        public void onViewRecycled(FilterViewHolder holder) {
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }

        final class FilterViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            private TextView nameText;
            public View selectedView;

            private FilterViewHolder(View view) {
                super(view);
                this.thumbnail = view.findViewById(R.id.iv_filter);
                this.nameText = view.findViewById(R.id.tv_name);
                this.selectedView = view.findViewById(R.id.v_selected);
            }
        }
    }

    public interface FilterListener {
        void onItemSelected(Filter filterItem);

        void onConfirm(Filter filterItem);

        void onCancel();
    }

    /**
     * Goes through Dialog.dismiss, which fires the OnDismissListener cleanup set in the
     * constructor, whether called from the buttons or by the owner.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
