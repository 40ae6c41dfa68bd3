/*
 * Builds a picker dialog that lists six document kinds in a three-column grid. Tapping a cell
 * passes that cell's DocType to the public listener and then dismisses the dialog. The constructor
 * sets up the window size, the rounded background, the gradient divider and a RecyclerView with a
 * spacing decoration and an adapter. The adapter sizes each cell from the screen width and the
 * decoration's offsets, so the 40dp margin, the column count and the spacing have to match in
 * both. The click handler reads the listener when the tap happens, so it can be assigned any time
 * before that.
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
import com.obvetro.scanner.model.DocType;
import com.obvetro.scanner.model.DocType.DocTypeKind;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

public final class ReceiptTypeDialog {

    public Dialog dialog;

    public ReceiptTypeDialog(Context activity) {

        dialog = new Dialog(activity, R.style.MyDialog);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_select_receipttype);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is the screen width less 40dp, which leaves a 20dp margin on each side. The
        // adapter subtracts the same 40dp when it sizes the cells.
        lp.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);
        window.setAttributes(lp);
        // Lets the dialog appear over the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        LinearLayout ll_parent = window.findViewById(R.id.ll_parent);
        Drawable drawable = DrawableUtil.createRoundDrawable(0xFFFFFFFF, DeviceUtils.dpToPx(5));
        CompatUtil.setViewBackground(ll_parent, drawable);

        TextView tv_title = window.findViewById(R.id.tv_title);

        // List order is display order: three cells per row, so these six fill two rows.
        List<DocType> items = new ArrayList<>();
        items.add(new DocType(DocTypeKind.VatInvoice));
        items.add(new DocType(DocTypeKind.QuotaInvoice));
        items.add(new DocType(DocTypeKind.Invoice));
        items.add(new DocType(DocTypeKind.TrainTicket));
        items.add(new DocType(DocTypeKind.TaxiReceipt));
        items.add(new DocType(DocTypeKind.Receipt));

        View v_divider = window.findViewById(R.id.v_divider);
        // A left-to-right gradient that is clear at both ends and darkest in the middle, so the
        // divider line fades out toward the edges.
        drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00000000, 0x11000000, 0x44000000, 0x44000000, 0x11000000, 0x00000000});
        ((GradientDrawable) drawable).setShape(GradientDrawable.RECTANGLE);
        CompatUtil.setViewBackground(v_divider, drawable);

        RecyclerView rcv = (RecyclerView) window.findViewById(R.id.rcv);

        // The decoration reads the RecyclerView's left padding in its constructor, so it sees the
        // padding from the inflated layout.
        ReceiptTypeSpacing decoration = new ReceiptTypeSpacing(rcv);
        rcv.addItemDecoration(decoration);

        rcv.setHasFixedSize(true);
        // Three columns. The adapter divides the free width by 3 and the decoration's switch
        // covers columns 0 to 2, so changing the span count means updating all three places.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false);
        rcv.setLayoutManager(layoutManager);
        rcv.setAdapter(new ReceiptTypeAdapter(items, decoration, rcv));

        // The title is 14sp on xxhdpi screens and 15sp on all others.
        int textSize = DeviceUtils.isXxhdpi() ? 14 : 15;
        tv_title.setTextSize(textSize);
    }

    public interface ReceiptTypeSelectListener {
        void onSelect(DocType result);
    }

    public ReceiptTypeSelectListener listener;

    /**
     * Adapter over the fixed list of DocType items. It takes the decoration so cell widths can
     * account for its spacing, and the RecyclerView so a click can find its position.
     */
    final class ReceiptTypeAdapter extends RecyclerView.Adapter {

        List<DocType> items;
        private ReceiptTypeSpacing decoration;
        private int screenWidth;
        RecyclerView recyclerView;

        public ReceiptTypeAdapter(List<DocType> items, ReceiptTypeSpacing decoration, RecyclerView recyclerView) {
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
            RecyclerView.ViewHolder viewHolder = new ReceiptTypeViewHolder(root);
            // For example, with a 1080px screen and dpToPx giving 120 for 40dp and 6 for 2dp, with
            // no left padding: edgeOffset is 3, so widthF = 1080 - 120 - 6 - 12 = 942, and each
            // cell is 314px wide.
            float widthF = screenWidth - DeviceUtils.dpToPx(40) - decoration.edgeOffset * 2 - decoration.spacing * 2;
            int width = (int) (widthF / 3);
            viewHolder.itemView.getLayoutParams().width = width;
            // The cell is white at rest and light grey while pressed, with 5dp rounded corners.
            StateListDrawable bg = DrawableUtil.createStateDrawable(Color.WHITE, 0xffeeeeee,
                    new float[]{DeviceUtils.dpToPx(5)}, android.R.attr.state_pressed);
            CompatUtil.setViewBackground(viewHolder.itemView, bg);

            float textSize = DeviceUtils.isXxhdpi() ? 12 : 12;
            ((ReceiptTypeViewHolder) viewHolder).name.setTextSize(textSize);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReceiptTypeViewHolder viewHolder = (ReceiptTypeViewHolder) holder;
            DocType result = items.get(position);
            viewHolder.icon.setImageDrawable(CompatUtil.getDrawable2(result.icon));
            viewHolder.name.setText(result.name);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is taken from the clicked view at tap time, not from the
                    // bind-time position. A negative position skips the callback but the dialog is
                    // still dismissed.
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (position >= 0 && listener != null) {
                        DocType result = items.get(position);
                        listener.onSelect(result);
                    }
                    // Dismissing after the callback lets the listener run while the dialog is
                    // still open. An exception from dismiss is printed, not rethrown.
                    try {
                        if (dialog != null) dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Holds the icon and name views found in the cell layout.
         */
        final class ReceiptTypeViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView name;

            private ReceiptTypeViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.iv_pic);
                name = itemView.findViewById(R.id.tv_name);
            }
        }
    }

    /**
     * Adds the gaps between grid cells. Every cell gets half the 2dp spacing on its left and
     * right, and every row but the first gets 10dp above it.
     */
    public final class ReceiptTypeSpacing extends RecyclerView.ItemDecoration {
        private int spacing;//中间的
        private int edgeOffset;//边上的

        public ReceiptTypeSpacing(RecyclerView recyclerView) {
            spacing = DeviceUtils.dpToPx(2);
            // edgeOffset is the RecyclerView's left padding plus half the spacing. Only the
            // adapter's width calculation reads it.
            this.edgeOffset = (int) (recyclerView.getPaddingLeft() + spacing / 2f);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();

            // With three columns, positions 0 to 2 form the first row and get no top gap.
            boolean isFirstRow = position < spanCount;
            int top = isFirstRow ? 0 : DeviceUtils.dpToPx(10);
            // For example, a 6px spacing gives a side of 3px, so two neighbouring cells end up 6px
            // apart.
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
