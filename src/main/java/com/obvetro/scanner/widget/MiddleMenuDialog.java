/*
 * Shows a centered menu of string-resource items with a cancel button, and reports the string
 * resource id of the tapped item. The constructor builds the window and wires up the list, and the
 * adapter turns each resource id into a row's text. Tapping a row or cancel dismisses the dialog;
 * only a row tap also reaches the listener. show and dismiss catch and print exceptions instead of
 * throwing them.
 */
package com.obvetro.scanner.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;

import java.util.List;

public final class MiddleMenuDialog {

    /**
     * Receives the string resource id of the tapped row, not its position.
     */
    public interface MiddleMenuListener {
        void onItemSelected(int titleRes);
    }

    private Dialog dialog;

    public MiddleMenuListener listener;

    /**
     * items are string resource ids, one per row, in the given order.
     */
    public MiddleMenuDialog(List<Integer> items, Activity context) {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        int theme_color = ThemeColors.getThemeColor();

        Window win = dialog.getWindow();
        win.setContentView(R.layout.dialog_middle_menu);

        win.setWindowAnimations(R.style.DialogWindowAnim);

        LinearLayout ll = (LinearLayout) win.findViewById(R.id.ll_parent);
        CompatUtil.setViewBackground(ll, DrawableUtil.createRoundRect(Color.WHITE, DeviceUtils.dpToPx(5)));


        ListView lv = (ListView) win.findViewById(R.id.lv_menu);

        lv.setAdapter(new MiddleMenuAdapter(items, context));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The dialog closes before the listener is called, and it closes even when no
                // listener is set.
                dismiss();
                if (listener != null) {

                    // Maps the tapped position back to its resource id; with items [A, B], tapping
                    // the second row passes B.
                    int mode = items.get(position);

                    listener.onItemSelected(mode);
                }
            }
        });

        TextView cancel_tv = (TextView) win.findViewById(R.id.tv_cancel);

        // Built from full transparency and a faint black of alpha 0x11, about 7 percent, keyed on
        // the pressed state.
        StateListDrawable bg = DrawableUtil.createStateListDrawable(0x00ffffff, 0x11000000, null, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(cancel_tv, bg);

        cancel_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The cancel text uses the theme color read when the dialog was built.
        cancel_tv.setTextColor(theme_color);


        boolean isXxhdpi = DeviceUtils.isXxhdpi();
        // Cancel text is 14 sp on xxhdpi screens and 16 sp otherwise.
        cancel_tv.setTextSize(isXxhdpi ? 14 : 16);
    }

    public void show() {
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the list of resource ids into rows, which are addressed only by position.
     */
    final class MiddleMenuAdapter extends BaseAdapter {
        private List<Integer> items;

        private Activity activity;

        private MiddleMenuAdapter(List<Integer> items, Activity activity) {
            this.items = items;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MiddleMenuViewHolder holder = null;

            // Child views are inflated and cached only for new rows; recycled rows bring their
            // holder in the tag.
            if (convertView == null) {
                holder = new MiddleMenuViewHolder();
                convertView = View.inflate(activity, R.layout.listview_middle_menu, null);
                holder.label = (TextView) convertView
                        .findViewById(R.id.tv_menu);
                holder.container = (LinearLayout) convertView
                        .findViewById(R.id.ll_parent);

                convertView.setTag(holder);
            } else {

                holder = (MiddleMenuViewHolder) convertView.getTag();
            }

            // The pressed background is set on the label, not the container, so the highlight
            // covers the label's area.
            StateListDrawable bg = DrawableUtil.createStateListDrawable(0x00ffffff, 0x11000000, null, android.R.attr.state_pressed);
            int title_res = items.get(position);

            // setText with an int loads a string resource, so each item must be a valid string id.
            holder.label.setText(title_res);
            CompatUtil.setViewBackground(holder.label, bg);

            boolean isXxhdpi = DeviceUtils.isXxhdpi();
            holder.label.setTextSize(isXxhdpi ? 14 : 16);

            return convertView;
        }

        /**
         * Holds the row's label and container, found once when the row is inflated.
         */
        final class MiddleMenuViewHolder {
            TextView label;
            LinearLayout container;
        }
    }
}
