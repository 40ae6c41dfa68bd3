/*
 * Builds a picker dialog offering nine object categories, starting with ALL, in a three-column
 * grid. Tapping a cell hands that cell's ObjectResult to the public listener and then closes the
 * dialog. The constructor sizes and decorates the window and wires a RecyclerView to a spacing
 * decoration and an adapter. The adapter derives each cell's width from the screen width minus the
 * same 40dp window margin and the decoration's spacing, so the dialog width, the column count and
 * the spacing must stay in step. The listener is read only when a cell is tapped, so it must be
 * set before then.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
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
import com.obvetro.scanner.model.ObjectResult;
import com.obvetro.scanner.model.ObjectResult.ObjectKind;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

public final class RecognizeTypeDialog {

    public Dialog dialog;

    public RecognizeTypeDialog(Context activity) {

        dialog = new Dialog(activity, R.style.MyDialog);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_select_recognizetype);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is 40dp narrower than the screen, 20dp per side. The adapter's width
        // calculation subtracts the same 40dp.
        lp.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);
        window.setAttributes(lp);
        // Allows the dialog to show while the device is locked.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        LinearLayout ll_parent = window.findViewById(R.id.ll_parent);
        Drawable drawable = DrawableUtil.createRoundDrawable(0xFFFFFFFF, DeviceUtils.dpToPx(5));
        CompatUtil.setViewBackground(ll_parent, drawable);

        TextView tv_title = window.findViewById(R.id.tv_title);

        // The cells appear in this order. Nine items at three per row make exactly three full
        // rows.
        List<ObjectResult> items = new ArrayList<>();
        items.add(new ObjectResult(ObjectKind.ALL));
        items.add(new ObjectResult(ObjectKind.Animal));
        items.add(new ObjectResult(ObjectKind.Plant));
        items.add(new ObjectResult(ObjectKind.Brand));
        items.add(new ObjectResult(ObjectKind.Fruit));
        items.add(new ObjectResult(ObjectKind.Food));
        items.add(new ObjectResult(ObjectKind.Wine));
        items.add(new ObjectResult(ObjectKind.Coin));
        items.add(new ObjectResult(ObjectKind.Architecture));

        View v_divider = window.findViewById(R.id.v_divider);
        // A horizontal gradient, clear at both ends and darkest in the centre, so the divider
        // fades into the background at its edges.
        drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00000000, 0x11000000, 0x44000000, 0x44000000, 0x11000000, 0x00000000});
        ((GradientDrawable) drawable).setShape(GradientDrawable.RECTANGLE);
        CompatUtil.setViewBackground(v_divider, drawable);

        RecyclerView rcv = (RecyclerView) window.findViewById(R.id.rcv);

        // Built before the adapter because the adapter reads this decoration's spacing and edge
        // offset when it creates cells.
        RecognizeTypeSpacing decoration = new RecognizeTypeSpacing(rcv);
        rcv.addItemDecoration(decoration);

        rcv.setHasFixedSize(true);
        // Three columns. The adapter's divide by 3 and the decoration's three switch cases depend
        // on this count.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false);
        rcv.setLayoutManager(layoutManager);
        rcv.setAdapter(new RecognizeTypeAdapter(items, decoration, rcv));

        // The title is 14sp on xxhdpi screens, otherwise 15sp.
        int textSize = DeviceUtils.isXxhdpi() ? 14 : 15;
        tv_title.setTextSize(textSize);
    }

    public interface RecognizeTypeSelectListener {
        void onSelect(ObjectResult result);
    }

    public RecognizeTypeSelectListener listener;

    /**
     * Adapter over the fixed ObjectResult list. It keeps the decoration for the cell-width
     * calculation and the RecyclerView to resolve the adapter position of a clicked view.
     */
    final class RecognizeTypeAdapter extends RecyclerView.Adapter {

        List<ObjectResult> items;
        private RecognizeTypeSpacing decoration;
        private int screenWidth;
        RecyclerView recyclerView;

        public RecognizeTypeAdapter(List<ObjectResult> items, RecognizeTypeSpacing decoration, RecyclerView recyclerView) {
            this.items = items;
            this.screenWidth = DeviceUtils.getScreenWidth();
            this.decoration = decoration;
            this.recyclerView = recyclerView;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_camera_idcard, parent, false);
            RecyclerView.ViewHolder viewHolder = new RecognizeTypeViewHolder(root);
            // Worked example: a 1080px screen, with 40dp as 120px, 2dp spacing as 6px and zero
            // left padding, gives edgeOffset 3, so widthF = 1080 - 120 - 6 - 12 = 942 and each
            // cell is 314px.
            float widthF = screenWidth - DeviceUtils.dpToPx(40) - decoration.edgeOffset * 2 - decoration.spacing * 2;
            int width = (int) (widthF / 3);
            viewHolder.itemView.getLayoutParams().width = width;
            // White background that turns light grey while pressed, with corners rounded by 5dp.
            StateListDrawable bg = DrawableUtil.createStateDrawable(Color.WHITE, 0xffeeeeee,
                    new float[]{DeviceUtils.dpToPx(5)}, android.R.attr.state_pressed);
            CompatUtil.setViewBackground(viewHolder.itemView, bg);

            float textSize = DeviceUtils.isXxhdpi() ? 12 : 12;
            ((RecognizeTypeViewHolder) viewHolder).name.setTextSize(textSize);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecognizeTypeViewHolder viewHolder = (RecognizeTypeViewHolder) holder;
            ObjectResult result = items.get(position);
            viewHolder.icon.setImageDrawable(CompatUtil.getDrawable2(result.icon));
            viewHolder.name.setText(result.name);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up from the view when it is clicked, so it stays
                    // correct if the holder was rebound. A negative value means no callback, but
                    // the dialog still closes.
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (position >= 0 && listener != null) {
                        ObjectResult result = items.get(position);
                        listener.onSelect(result);
                    }
                    try {
                        // The listener runs before the dialog closes. Any exception thrown while
                        // dismissing is printed and does not propagate.
                        if (dialog != null) dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Caches the icon and name views from the cell layout.
         */
        final class RecognizeTypeViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView name;

            private RecognizeTypeViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.iv_pic);
                name = itemView.findViewById(R.id.tv_name);
            }
        }
    }

    /**
     * Puts gaps between grid cells. Each cell gets half of the 2dp spacing on both sides, and
     * every row after the first gets a 10dp top gap.
     */
    public final class RecognizeTypeSpacing extends RecyclerView.ItemDecoration {
        private int spacing;//中间的
        private int edgeOffset;//边上的

        public RecognizeTypeSpacing(RecyclerView recyclerView) {
            spacing = DeviceUtils.dpToPx(2);
            // Left padding of the RecyclerView plus half the spacing. The adapter uses it when it
            // computes cell widths.
            this.edgeOffset = (int) (recyclerView.getPaddingLeft() + spacing / 2f);
        }


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();

            // Positions below the span count, here 0 to 2, are in the first row and get no top
            // gap.
            boolean isFirstRow = position < spanCount;
            int top = isFirstRow ? 0 : DeviceUtils.dpToPx(10);
            // Half of the spacing per side. For example, 6px of spacing gives 3px, so adjacent
            // cells are 6px apart.
            int side = (int) (spacing / 2f);
            //0 left,1 center,2 right
            switch (position % spanCount) {
                case 0:
                    outRect.set(side, top, side, 0);
                    break;
                case 1:
                    outRect.set(side, top, side, 0);
                    break;
                case 2:
                    outRect.set(side, top, side, 0);
                    break;
            }
        }
    }
}
