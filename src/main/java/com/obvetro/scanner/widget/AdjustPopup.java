/*
 * Popup that lists adjustments in a RecyclerView and edits the chosen one with a SeekBar. The row
 * at selectedIndex is highlighted and its value is pushed into seekBar. Taps on another row move
 * selectedIndex and rebind the old and new rows. items holds every adjustment in display order,
 * while selectedItems collects those that AdjustSeekListener has changed; that list is what
 * AdjustCallback receives. seekBar, recyclerView, adapter and listener are public and are never
 * assigned here, so other code must set them before rows are bound or tapped.
 */
package com.obvetro.scanner.widget;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.Adjust;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.CompatUtil;

import java.util.ArrayList;
import java.util.List;

public final class AdjustPopup extends PopupWindow {

    public List<Adjust> items = new ArrayList<>();
    public List<Adjust> selectedItems = new ArrayList<>();
    public SeekBar seekBar;
    public RecyclerView recyclerView;
    public AdjustAdapter adapter;
    /**
     * Index into items, not an adjustment type; starting at 0 means the first row is highlighted
     * before any tap.
     */
    int selectedIndex = 0;
    public AdjustCallback listener;

    public interface AdjustCallback {
        void onAdjust(List<Adjust> adjusts);

        void onConfirm(List<Adjust> adjusts);
    }

    /**
     * Returns the value of the first adjustment in process.adjusts whose type matches, else 50
     * (also when adjusts is null). Example: adjusts holding type 2 with value 30 gives 30 for type
     * 2 and 50 for type 3.
     */
    public static float findProgress(ScanProcess process, int type) {
        if (process.adjusts != null) {
            for (int i = 0; i < process.adjusts.size(); i++) {
                Adjust adjust = process.adjusts.get(i);
                if (type == adjust.type) {
                    return adjust.value;
                }
            }
        }

        return 50;
    }

    public final class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every side of every row gets 5dp, so two neighbouring rows end up 10dp apart and the
            // outer rows sit 5dp from the list edge.
            int spacing = DeviceUtils.dpToPx(5);
            outRect.set(spacing, spacing, spacing, spacing);

        }
    }

    public final class AdjustAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_adjustpopup, parent, false);
            ItemHolder holder = new ItemHolder(itemView);

            // The solid background is attached once per holder; binding only toggles its
            // visibility, so it shows behind the selected row alone.
            GradientDrawable gradientDrawable = DrawableUtil.createSolidDrawable(-1);
            CompatUtil.setViewBackground(holder.background, gradientDrawable);

            // The text color follows the selected state, which onBindViewHolder sets through
            // nameView.setSelected.
            ColorStateList colorStateList = DrawableUtil.createColorStateList(-7171438, -1,
                    android.R.attr.state_selected);
            holder.nameView.setTextColor(colorStateList);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ItemHolder itemHolder = (ItemHolder) holder;
            Adjust adjust = AdjustPopup.this.items.get(position);

            // A new state drawable is built on every bind, with the same icon for both states;
            // only the selected state changes its tint.
            StateListDrawable shape = DrawableUtil.createStateDrawable(-7171438, -16185079, adjust.iconRes, adjust.iconRes,
                    android.R.attr.state_selected);

            itemHolder.icon.setImageDrawable(shape);
            itemHolder.icon.setSelected(selectedIndex == position);

            // The selected row swaps its icon for the background and the numeric value; every
            // other row shows just the icon.
            itemHolder.icon.setVisibility(selectedIndex == position ? View.GONE : View.VISIBLE);
            itemHolder.background.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);

            itemHolder.valueView.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            // The cast truncates the stored value, so 37.9 is shown as 37 and is also what the
            // seek bar receives.
            int progress = (int) adjust.value;
            itemHolder.valueView.setText(String.valueOf(progress));

            itemHolder.nameView.setText(adjust.name);
            itemHolder.nameView.setSelected(selectedIndex == position);
            if (selectedIndex == position) {
                // If the value differs from the bar's current progress, SeekBar notifies its
                // change listener with fromUser false, so binding the selected row can itself
                // trigger the seek listener.
                seekBar.setProgress(progress);
            }

            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int previousIndex = selectedIndex;

                    // The position is read at tap time instead of using the bound position, which
                    // may be stale after items change; NO_POSITION (-1) comes back for a row that
                    // is being removed, and the check skips it.
                    int pos = recyclerView.getChildAdapterPosition(v);
                    if (pos >= 0) {
                        selectedIndex = pos;
                        // Both rows are rebound so one gains and the other loses the highlight;
                        // for example moving from 0 to 2 rebinds rows 2 and 0. Tapping the current
                        // row rebinds it twice.
                        adapter.notifyItemChanged(selectedIndex);

                        adapter.notifyItemChanged(previousIndex);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return AdjustPopup.this.items.size();
        }

        final class ItemHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            private TextView nameView;
            TextView valueView;
            private View background;

            private ItemHolder(View view) {
                super(view);

                this.icon = (ImageView) view.findViewById(R.id.iv);
                this.nameView = (TextView) view.findViewById(R.id.tv_name);
                this.valueView = (TextView) view.findViewById(R.id.tv_value);
                this.background = view.findViewById(R.id.v_bg);
            }
        }
    }
}
