/*
 * Shows a dialog with a three-column grid of six card kinds, reports the tapped kind to
 * OnCardTypeSelectListener and then dismisses itself. The constructor styles the window and a
 * faded divider, then wires a RecyclerView with a vertical GridLayoutManager, a
 * GridSpacingDecoration and a CardTypeAdapter. The adapter sizes each cell from the screen width
 * minus the decoration's offset and spacing so that three cells fill a row. The decoration must be
 * built before the adapter, which reads its fields. No show method exists here; callers use the
 * public dialog field.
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
import com.obvetro.scanner.model.CardResult;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

public final class CardTypeDialog {

    public Dialog dialog;

    public OnCardTypeSelectListener listener;

    public interface OnCardTypeSelectListener {
        void onCardTypeSelected(CardResult type);
    }

    public CardTypeDialog(Context context) {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_select_cardtype);
        window.setWindowAnimations(R.style.DialogWindowAnim);

        WindowManager.LayoutParams p = window.getAttributes();
        // Only the width is set; the height comes from the layout.
        p.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);

        window.setAttributes(p);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        LinearLayout ll_parent = (LinearLayout) window.findViewById(R.id.ll_parent);
        CompatUtil.setViewBackground(ll_parent,
                DrawableUtil.createRoundedDrawable(Color.WHITE, DeviceUtils.dpToPx(5)));

        // 标题部分
        TextView tv_title = (TextView) window.findViewById(R.id.tv_title);

        // 添加列表
        List<CardResult> items = new ArrayList<>();
        // List order is grid order: IDCard, BankCard and BusinessLicense fill the first row, and
        // the other three fill the second.
        items.add(new CardResult(CardResult.CardKind.IDCard));
        items.add(new CardResult(CardResult.CardKind.BankCard));
        items.add(new CardResult(CardResult.CardKind.BusinessLicense));
        items.add(new CardResult(CardResult.CardKind.Passport));
        items.add(new CardResult(CardResult.CardKind.VehicleLicense));
        items.add(new CardResult(CardResult.CardKind.DriverLicense));

        // 添加中间分割线
        View view = window.findViewById(R.id.v_card);
        // Colour stops run transparent, light, dark, dark, light, transparent, giving a horizontal
        // line that fades out at both ends.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.TRANSPARENT,
        0x11000000, 0x44000000, 0x44000000, 0x11000000,Color.TRANSPARENT});
        gd.setShape(GradientDrawable.RECTANGLE);
        CompatUtil.setViewBackground(view, gd);

        // 添加recyclerView
        RecyclerView recyclerView = (RecyclerView) window.findViewById(R.id.rcv);
        GridSpacingDecoration decoration = new GridSpacingDecoration(recyclerView);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);
        // Three columns; getItemOffsets sets offsets only for columns 0 to 2, so a larger span
        // count would leave the extra columns with no offsets.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(gridLayoutManager);
        CardTypeAdapter adapter = new CardTypeAdapter(items, decoration, recyclerView);
        recyclerView.setAdapter(adapter);

        float titleSize = DeviceUtils.isXxhdpi() ? 14f : 15f;
        tv_title.setTextSize(titleSize);
    }

    final class CardTypeAdapter extends RecyclerView.Adapter {

        List<CardResult> items;
        private GridSpacingDecoration decoration;
        private int screenWidth;
        RecyclerView recyclerView;

        public CardTypeAdapter(List<CardResult> items, GridSpacingDecoration decoration, RecyclerView recyclerView) {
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
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_camera_idcard, parent, false);
            // 初始化各个父视图的大小适配
            CardTypeViewHolder holder = new CardTypeViewHolder(v);
            // Worked example where dpToPx(1) is 3px, screenWidth is 1080 and padding is zero:
            // spacing is 24 and offset is 12, so 1080 - 120 - 24 - 48 = 888, and 888 / 3 gives
            // 296px per cell.
            int iconWidth = screenWidth - DeviceUtils.dpToPx(40) - decoration.offset * 2 -
                    decoration.spacing * 2;
            iconWidth = (int) (iconWidth / 3.0f);
            holder.itemView.getLayoutParams().width = iconWidth;

            StateListDrawable bg = DrawableUtil.createStateListDrawable(Color.WHITE, 0xffeeeeee,
                    new float[]{DeviceUtils.dpToPx(5)}, android.R.attr.state_pressed);
            CompatUtil.setViewBackground(holder.itemView, bg);

            boolean isXxhdpi = DeviceUtils.isXxhdpi();
            float textSize = isXxhdpi ? 12f : 12f;
            holder.nameView.setTextSize(textSize);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CardTypeViewHolder holderObj = (CardTypeViewHolder) holder;
            CardResult item = items.get(position);
            // iconRes is passed on as a drawable resource id.
            int kind = item.iconRes;

            int iconValue = kind;
            Drawable drawable = CompatUtil.getDrawable2(iconValue);
            holderObj.icon.setImageDrawable(drawable);
            holderObj.nameView.setText(item.name);

            holderObj.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 根据索引获取实际Item的Holder
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (position >= 0 && listener != null) {
                        CardResult item = items.get(position);
                        listener.onCardTypeSelected(item);
                    }
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        final class CardTypeViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView nameView;

            private CardTypeViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.iv_pic);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
            }
        }

    }

    /**
     * Gives every cell half the spacing on its left and right, and 10dp above it on every row
     * except the first.
     */
    public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;
        private int offset;

        public GridSpacingDecoration(RecyclerView recyclerView) {
            this.spacing = DeviceUtils.dpToPx(8);
            // 留出左右空间
            this.offset = (int) (recyclerView.getPaddingLeft() + spacing / 2.0f);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();
            // item position
            int position = parent.getChildAdapterPosition(view);
            // For NO_POSITION (-1), Java's % gives column -1, which matches no branch below, so
            // the offsets are left as they are.
            int column = position % spanCount; // item column
            boolean firstRow = position < spanCount;
            parent.getAdapter().getItemCount();

            int top = 0;
            if (!firstRow) {
                top = DeviceUtils.dpToPx(10);
            }
            int currentSpace = (int) (spacing / 2.0f);
            if (column == 0) {
                outRect.set(currentSpace, top, currentSpace, 0);
            } else if (column == 1) {
                outRect.set(currentSpace, top, currentSpace, 0);
            } else if (column == 2) {
                outRect.set(currentSpace, top, currentSpace, 0);
            }
        }

    }
}
