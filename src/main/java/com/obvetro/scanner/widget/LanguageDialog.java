/*
 * Shows a list of language labels in a rounded dialog, tracks the chosen value codes and reports
 * them when OK is tapped. The constructor builds the whole window. The adapter's rows read the
 * shared values and selected lists by position, so each tap updates selected and then redraws the
 * rows. Cancel only closes the dialog; OK closes it and then passes the selection to the listener.
 * The dialog field is public, and this class has no show method of its own.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public final class LanguageDialog {
    /**
     * Receives the value codes that are selected when OK is tapped.
     */
    public interface LanguageConfirmListener {
        void onConfirm(List<String> values);
    }

    public Dialog dialog;

    /**
     * The dialog's own copy of the caller's labels; it is the adapter's item list, so its size
     * sets the row count.
     */
    private List<String> labels;

    /**
     * Value codes matched to labels by index; the click handler and getView both read it by row
     * position, so it must hold at least as many entries as labels.
     */
    List<String> values;

    /**
     * Codes of the checked rows; it starts empty and is replaced by the caller's list when that
     * list is non-empty.
     */
    List<String> selected = new ArrayList<String>();

    LanguageAdapter adapter;

    public LanguageConfirmListener listener;

    /**
     * When true, a tap toggles its code in or out; when false, a tap replaces the selection with
     * that one code.
     */
    boolean multiSelect = false;

    /**
     * labels and values must line up by index, selected holds codes taken from values, and title
     * fills the header.
     */
    public LanguageDialog(Context context, List<String> selected, List<String> labels, List<String> values, String title) {
        this.values = values;
        // A non-empty selected list is adopted as the same object and trimmed in place to its
        // first entry, so the caller's list changes too; for example, ["en","fr","de"] loses "de",
        // then "fr", and ends as ["en"].
        if (selected.size() > 0) {
            this.selected = selected;
            if (this.selected != null && this.selected.size() > 1) {
                int len = this.selected.size();
                while (len > 1) {
                    this.selected.remove(this.selected.size()-1);
                    len--;
                }
            }
        }

        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Window win = dialog.getWindow();
        win.setContentView(R.layout.dialog_language);

        win.setWindowAnimations(R.style.DialogWindowAnim);

        WindowManager.LayoutParams lp = win.getAttributes();
        // Width leaves 40 dp of the screen uncovered and height leaves 80 dp; if dpToPx(40) gives
        // 120 px on a 1080 px wide screen, the window is 960 px wide.
        lp.width = DeviceUtils.getScreenWidth()
                - DeviceUtils.dpToPx(40);

        lp.height = DeviceUtils.getScreenHeight() - DeviceUtils.dpToPx(80);
        win.setAttributes(lp);

        // Lets the dialog appear over the lock screen.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        LinearLayout ll = (LinearLayout) win.findViewById(R.id.ll_parent);
        CompatUtil.setViewBackground(ll, DrawableUtil.createRoundRect(Color.WHITE, DeviceUtils.dpToPx(10)));

        TextView title_tv = (TextView) win.findViewById(R.id.tv_title);
        title_tv.setText(title);
        ListView lv = (ListView) win.findViewById(R.id.lv_menu);
        // Because the labels are copied, later changes to the caller's list don't alter the rows.
        this.labels = new ArrayList<String>();
        for (int i = 0; i < labels.size(); i++) {
            this.labels.add(labels.get(i));
        }
        adapter = new LanguageAdapter(this.labels, context);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {


                // Taps change nothing until a listener is assigned.
                if (listener != null) {
                    String code = values.get(arg2);
                    if (multiSelect) {
                        if (LanguageDialog.this.selected.contains(code)) {
                            LanguageDialog.this.selected.remove(code);
                        } else {
                            // New codes go to the front, so in multi-select the most recent choice
                            // comes first in the list handed to onConfirm.
                            LanguageDialog.this.selected.add(0, code);
                        }
                    } else {
                        // Single-select keeps exactly one code; because the list is cleared first,
                        // tapping the row that is already chosen leaves it chosen.
                        LanguageDialog.this.selected.clear();
                        LanguageDialog.this.selected.add(code);
                    }

                    // Redraws so getView repaints every visible row's indicator from the updated
                    // selection.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        TextView cancel_tv = (TextView) win.findViewById(R.id.tv_cancel);
        // Eight slots, all set to 20 dp, shared by the backgrounds of both buttons.
        float[] radius = new float[8];
        int small_radius = DeviceUtils.dpToPx(20);
        int separator_color = 0xffafafaf;

        // Half-alpha version of the grey, paired with the plain grey to build the cancel button's
        // pressed-state drawable.
        separator_color = ThemeColors.withAlpha(separator_color, 0.5F);

        radius[0] = small_radius;
        radius[1] = small_radius;
        radius[2] = small_radius;
        radius[3] = small_radius;
        radius[4] = small_radius;
        radius[5] = small_radius;
        radius[6] = small_radius;
        radius[7] = small_radius;
        StateListDrawable bg = DrawableUtil.createStateListDrawable(0xffafafaf, separator_color, radius, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(cancel_tv, bg);
        cancel_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView ok_tv = (TextView) win.findViewById(R.id.tv_ok);
        int theme_color = ThemeColors.getThemeColor();
        // The same variable is reused, so the OK button pairs the theme color with its half-alpha
        // version.
        separator_color = theme_color;

        separator_color = ThemeColors.withAlpha(separator_color, 0.5F);


        StateListDrawable bg2 = DrawableUtil.createStateListDrawable(theme_color, separator_color, radius, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(ok_tv, bg2);
        ok_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismiss runs before the callback, and the listener receives the dialog's own
                // selected list object rather than a copy.
                dismiss();
                if (listener != null) {
                    listener.onConfirm(LanguageDialog.this.selected);
                }
            }
        });

        // Text is 2 sp smaller on xxhdpi screens: 15 and 14 sp instead of 17 and 16.
        boolean isXxhdpi = DeviceUtils.isXxhdpi();
        title_tv.setTextSize(isXxhdpi ? 15 : 17);
        cancel_tv.setTextSize(isXxhdpi ? 14 : 16);
        ok_tv.setTextSize(isXxhdpi ? 14 : 16);
    }

    /**
     * Exceptions from Dialog.dismiss are printed and swallowed rather than thrown.
     */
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
     * Rows are addressed by position only: getView reads the label and the value code at the same
     * index.
     */
    final class LanguageAdapter extends BaseAdapter {
        private List<String> items;

        private Context context;

        private LanguageAdapter(List<String> items, Context context) {
            this.items = items;
            this.context = context;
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
            LanguageViewHolder holder = null;

            // New rows are inflated once and their child views cached in a tag holder; recycled
            // rows reuse that holder.
            if (convertView == null) {
                holder = new LanguageViewHolder();
                convertView = View.inflate(context, R.layout.listview_language, null);
                holder.label = (TextView) convertView
                        .findViewById(R.id.tv_menu);
                holder.container = (LinearLayout) convertView
                        .findViewById(R.id.ll_parent);
                holder.selectLayout = (RelativeLayout) convertView.findViewById(R.id.rl_select);
                holder.selectIndicator = convertView.findViewById(R.id.view_select);


                convertView.setTag(holder);
            } else {

                holder = (LanguageViewHolder) convertView.getTag();
            }


            String label = items.get(position);

            holder.label.setText(label);

            // Backgrounds are rebuilt on every bind because a recycled row may last have shown a
            // different selection state.
            StateListDrawable bg = DrawableUtil.createSelectorDrawable(0x00ffffff, 0x11000000);
            CompatUtil.setViewBackground(holder.container, bg);


            String code = values.get(position);


            // A selected row gets a 1 dp theme-colored ring with a filled theme-colored indicator;
            // any other row gets a grey 1 dp ring with a fully transparent fill.
            if (selected.contains(code)) {
                int color = ThemeColors.getThemeColor();
                GradientDrawable gd = DrawableUtil.createStrokeDrawable(color, DeviceUtils.dpToPx(1));
                CompatUtil.setViewBackground(holder.selectLayout, gd);

                GradientDrawable gd2 = DrawableUtil.createFilledDrawable(color);
                CompatUtil.setViewBackground(holder.selectIndicator, gd2);

            } else {
                GradientDrawable gd = DrawableUtil.createStrokeDrawable(0xffb3b3b3, DeviceUtils.dpToPx(1));
                CompatUtil.setViewBackground(holder.selectLayout, gd);

                GradientDrawable gd2 = DrawableUtil.createFilledDrawable(0x00ffffff);
                CompatUtil.setViewBackground(holder.selectIndicator, gd2);
            }

            boolean isXxhdpi = DeviceUtils.isXxhdpi();

            // Row labels use 13.5 sp on xxhdpi screens and 15.5 sp otherwise.
            holder.label.setTextSize(isXxhdpi ? 13.5f : 15.5f);
            return convertView;
        }

        /**
         * Caches a row's child views so findViewById runs only when the row is first inflated.
         */
        final class LanguageViewHolder {
            TextView label;
            LinearLayout container;
            RelativeLayout selectLayout;
            View selectIndicator;
        }
    }
}
