/*
 * Builds a dialog that offers three photo sizes, from IdPhotoType indexes 0 to 2, in a
 * three-column grid. Tapping a cell passes that cell's IdPhotoType to the listener and closes the
 * dialog. The adapter and decoration are inner classes that read the dialog's own fields: items,
 * layoutParams, decoration, recyclerView, adapter and listener. The constructor therefore assigns
 * all of these before setting the adapter, so they are in place before any cell is laid out. Cell
 * width is derived from the dialog window's width rather than the screen width.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.IdPhotoType;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择照片尺寸的对话框
 */
public final class SizeDialog {

    /**
     * Kept as a field so the adapter can size cells from the dialog window's width.
     */
    final WindowManager.LayoutParams layoutParams;
    public Dialog dialog;
    RecyclerView recyclerView;
    SizeAdapter adapter;
    SizeSpacing decoration;

    private Integer[] titleResIds = new Integer[]{R.string.selectsize_menu_one, R.string.selectsize_menu_two, R.string.selectsize_menu_idphoto};
    List<IdPhotoType> items;

    public SizeDialog(Context activity) {
        dialog = new Dialog(activity, R.style.MyDialog);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_select_size);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        layoutParams = window.getAttributes();
        // Window width is the screen width less 40dp, a 20dp margin each side.
        layoutParams.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);
        window.setAttributes(layoutParams);
        // Lets the dialog appear on top of the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        LinearLayout ll_parent = window.findViewById(R.id.ll_parent);
        Drawable drawable = DrawableUtil.createRoundDrawable(0xFFFFFFFF, DeviceUtils.dpToPx(5));
        CompatUtil.setViewBackground(ll_parent, drawable);

        TextView tv_title = window.findViewById(R.id.tv_title);

        items = new ArrayList<>();
        // Indexes 0, 1 and 2 select the three size types. Their order here is their order on
        // screen: one row of three.
        items.add(new IdPhotoType(0));
        items.add(new IdPhotoType(1));
        items.add(new IdPhotoType(2));


        recyclerView = (RecyclerView) window.findViewById(R.id.rcv);
        // Created before the adapter because onCreateViewHolder reads its spacing and edge values.
        decoration = new SizeSpacing();
        recyclerView.addItemDecoration(decoration);

        recyclerView.setHasFixedSize(true);
        // Three columns, matching the divide by 3 in the adapter and the three cases in
        // SizeSpacing.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SizeAdapter();
        recyclerView.setAdapter(adapter);

        // The title is 14sp on xxhdpi screens and 15sp elsewhere.
        float textSize = DeviceUtils.isXxhdpi() ? 14 : 15;
        tv_title.setTextSize(textSize);
    }

    /**
     * Adapter over the dialog's items list. It has no state of its own apart from the screen width
     * read at construction.
     */
    final class SizeAdapter extends RecyclerView.Adapter {
        private int screenWidth;

        public SizeAdapter() {
            this.screenWidth = DeviceUtils.getScreenWidth();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_selectsize, parent, false);

            RecyclerView.ViewHolder viewHolder = new SizeViewHolder(root);
            // For example, with a 960px window (1080 - 120), a 5dp spacing of 15px and an edge of
            // 0: (960 - 30 - 0) / 3 gives cells 310px wide.
            int itemWidth = (int) ((layoutParams.width - decoration.spacing * 2 - decoration.edgeSpacing * 2) / 3f);
            viewHolder.itemView.getLayoutParams().width = itemWidth;
            boolean isXxhdpi = DeviceUtils.isXxhdpi();
            // The name is 12sp and the value 10sp on xxhdpi screens. On all others they are 13sp
            // and 11sp.
            float textSize = isXxhdpi ? 12 : 13;
            ((SizeViewHolder) viewHolder).name.setTextSize(textSize);
            textSize = isXxhdpi ? 10 : 11;
            ((SizeViewHolder) viewHolder).value.setTextSize(textSize);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SizeViewHolder viewHolder = (SizeViewHolder) holder;

            IdPhotoType idPhotoType = items.get(position);
            viewHolder.icon.setImageDrawable(CompatUtil.getDrawable2(idPhotoType.icon));
            viewHolder.name.setText(idPhotoType.name);
            viewHolder.value.setText(idPhotoType.value);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position comes from the clicked view at tap time, and the callback runs
                    // only when a listener is set.
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (listener != null) {
                        IdPhotoType k = items.get(position);
                        listener.onSelect(k);
                    }
                    // The dialog closes after the listener returns. A failure while dismissing is
                    // printed rather than thrown.
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Holds the icon, name and value views of one size cell.
         */
        final class SizeViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView name, value;

            private SizeViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.iv_pic);
                name = itemView.findViewById(R.id.tv_name);
                value = itemView.findViewById(R.id.tv_value);
            }
        }
    }

    /**
     * Spaces the grid cells. The outer columns get the full 5dp spacing on their outside edge, and
     * the offsets are chosen so each column takes the same total horizontal space.
     */
    public final class SizeSpacing extends RecyclerView.ItemDecoration {
        private int spacing = DeviceUtils.dpToPx(5);
        private int edgeSpacing = DeviceUtils.dpToPx(0);
        /**
         * Worked numbers with spacing 15px and edgeSpacing 0: leftOffset is (int)(-15 / 3f) = -5
         * and centerOffset is 5. The left cell then takes 15 + (-5) = 10, the centre 5 + 5 = 10
         * and the right -5 + 15 = 10, so all three columns share width evenly.
         */
        private int leftOffset = (int) ((edgeSpacing * 2 - spacing) / 3f);
        private int centerOffset = (int) ((edgeSpacing + spacing) / 3f);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);

            adapter.getItemViewType(position);


            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();
            // When itemCount divides evenly, the last row is the final spanCount positions.
            // Otherwise it starts at spanCount * (itemCount / spanCount). With 3 items, all
            // positions 0 to 2 are in the last row and also in the first.
            boolean isLastRow = itemCount % spanCount == 0 && (itemCount - position <= spanCount) || (itemCount % spanCount != 0 && position >= spanCount * (itemCount / spanCount));
            boolean isFirstRow = position < spanCount;

            // Top and bottom both come from edgeSpacing, which is 0, so the vertical offsets are
            // zero in every row.
            int top = isFirstRow ? 0 : edgeSpacing;
            int bottom = isLastRow ? edgeSpacing : 0;
            //0 left,1 center,2 right
            switch (position % spanCount) {
                case 0:
                    outRect.set(spacing, top, leftOffset, bottom);
                    break;
                case 1:
                    outRect.set(centerOffset, top, centerOffset, bottom);
                    break;
                case 2:
                    outRect.set(leftOffset, top, spacing, bottom);
                    break;
            }
        }

    }

    /**
     * Called with the IdPhotoType of the tapped cell, before the dialog is dismissed.
     */
    public interface SizeSelectListener {
        void onSelect(IdPhotoType k);
    }

    /**
     * Read at tap time, so it can be assigned any time before the user picks a size.
     */
    public SizeSelectListener listener;
}
