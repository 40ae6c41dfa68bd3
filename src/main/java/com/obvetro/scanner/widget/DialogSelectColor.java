/*
 * Bottom-anchored dialog, as wide as the screen, that shows a five-column grid of colour swatches
 * from R.array.colors plus an OK button that only dismisses. When listener is set, tapping a
 * swatch stores its index under KEY_INT_THEME_COLOR_INDEX, restyles the OK button in that colour
 * and passes the colour to listener.onColorSelected. The constructor wires everything in one pass.
 * GridSpacingDecoration and ColorAdapter read the outer recyclerView, colors and spanCount fields,
 * so those must be assigned before either is created or bound.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;

public final class DialogSelectColor {
    
    public Dialog dialog;
    RecyclerView recyclerView;
    /**
     * Column count shared by the layout manager and the spacing maths; GridSpacingDecoration has
     * inset fields for five columns only.
     */
    int spanCount = 5;
    int[] colors;
    TextView okButton;
    final class ColorAdapter extends RecyclerView.Adapter {
        final class ColorViewHolder extends RecyclerView.ViewHolder {
            private View swatchView;

            private ColorViewHolder(View view) {
                super(view);
                swatchView = view.findViewById(R.id.v);
            }
        }

        private int screenWidth = DeviceUtils.getScreenWidth();

        public ColorAdapter() {
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_dialog_select_color, parent, false);
            return new ColorViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ColorViewHolder colorViewHolder = (ColorViewHolder) holder;
            // The selected state shows the swatch with a 1 dp white border. The empty state set
            // matches any state, so it must be added after the selected one, or it would always
            // win.
            StateListDrawable drawable = new StateListDrawable();
            
            GradientDrawable selectedDrawable = DrawableUtil.createBorderedDrawable(colors[position], Color.WHITE, DeviceUtils.dpToPx(1.0F));
            GradientDrawable normallyDrawable = DrawableUtil.createSolidDrawable(colors[position]);

            drawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
            drawable.addState(new int[] { }, normallyDrawable);

            CompatUtil.setViewBackground(colorViewHolder.swatchView, drawable);

            colorViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The position is read at click time rather than taken from the bound
                    // position, since the holder can be rebound; a negative value ends the click.
                    int adapterPosition = recyclerView.getChildAdapterPosition(v);

                    if (adapterPosition < 0) {
                        return;
                    }

                    // With no listener set, a tap does nothing, not even saving the index.
                    if (listener != null) {
                        // Stores the position, not the colour, so the saved value only makes sense
                        // against the same order of the colors array.
                        AppPrefs.getInstance().putInt("KEY_INT_THEME_COLOR_INDEX", adapterPosition);
                        
                        int color = colors[adapterPosition];
                        // Same OK-button styling as in the constructor, now built from the picked
                        // colour.
                        StateListDrawable drawable = DrawableUtil.createStateDrawable(color, ThemeColors.withAlpha(color, 0.5f), new float[]{DeviceUtils.dpToPx(20.0F)}, android.R.attr.state_pressed);
                        CompatUtil.setViewBackground(okButton, drawable);
                        
                        listener.onColorSelected(colors[adapterPosition]);
                    }
                }
            });
        }

        @Override
        public final int getItemCount() {
            return colors.length;
        }
    }

    /**
     * Spreads the horizontal space evenly among the columns and pads the grid's top and bottom
     * rows.
     */
    public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int col0Left;
        private int col0Right;
        private int col1Left;
        private int col1Right;
        private int col2Left;
        private int col2Right;
        private int col3Left;
        private int col3Right;
        private int col4Left;
        private int col4Right;

        public GridSpacingDecoration() {
            // Screen width minus five 30 dp swatches is split into 12 equal parts: a left and
            // right inset for each column (10) plus the RecyclerView's left and right padding (2).
            // Example: 1080 px at density 3 leaves 1080 - 450 = 630, so spacing is 52 px after
            // truncation.
            float restSpace = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(30.0F) * spanCount;
            DeviceUtils.dpToPx(10.0F);
            
            float spacing = restSpace / 12;
            
            col4Right = col4Left = (int) spacing;
            col3Right = col3Left = (int) spacing;
            col2Right = col2Left = (int) spacing;
            col1Right = col1Left = (int) spacing;
            col0Right = col0Left = (int) spacing;
            // Relies on recyclerView already being assigned, which the constructor does before
            // adding this decoration.
            recyclerView.setPadding((int) col0Left, 0, (int) col0Left, 0);
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The cast requires the layout manager to be MyGridLayoutManager; this local spanCount
            // shadows the field.
            int spanCount = ((MyGridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int childPos = parent.getChildAdapterPosition(view);
            int totalCount = parent.getAdapter().getItemCount();

            boolean isLastRow = false;
            // Last-row test: with 10 items and 5 columns it covers positions 5 to 9, and with 12
            // items 12 / 5 * 5 = 10, so positions 10 and 11.
            if (totalCount % spanCount == 0) {
                if (totalCount - childPos <= spanCount) {
                    isLastRow = true;
                }
            } else {
                if (childPos >= totalCount / spanCount * spanCount) {
                    isLastRow = true;
                }
            }

            boolean isFirstRow = (childPos < spanCount) ? true : false;

            // The first row gets 15 dp above and the others 10 dp; only the last row gets space
            // below, 15 dp.
            int top = isFirstRow ? DeviceUtils.dpToPx(15.0F) : DeviceUtils.dpToPx(10.0F);
            int bottom = isLastRow ? DeviceUtils.dpToPx(15.0F) : 0;
            
            // A view with no adapter position gives childPos -1 and col -1, which matches no
            // branch, so outRect keeps the values it came with.
            int col = childPos % spanCount;
            
            if (col == 0) {
                outRect.set(col0Left, top, col0Right, bottom);
            } else if (col == 1) {
                outRect.set(col1Left, top, col1Right, bottom);
            } else if (col == 2) {
                outRect.set(col2Left, top, col2Right, bottom);
            } else if (col == 3) {
                outRect.set(col3Left, top, col3Right, bottom);
            } else if (col == 4) {
                outRect.set(col4Left, top, col4Right, bottom);
            }
        }
    }

    public class MyGridLayoutManager extends GridLayoutManager {
        public MyGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
            setOrientation(VERTICAL);
        }
    }

    @SuppressWarnings("deprecation")
    public DialogSelectColor(Context context) {
        // Colours come from the application's resources, not from the passed context.
        colors = MyApplication.getInstance().getResources().getIntArray(R.array.colors);
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(R.layout.dialog_select_color);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        // FLAG_SHOW_WHEN_LOCKED lets the dialog appear over the lock screen; the translucent
        // status flag exists only from KitKat on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The width is forced to the screen width so the sheet spans the bottom edge.
        layoutParams.width = DeviceUtils.getScreenWidth();
        window.setAttributes(layoutParams);

        // Must be assigned before GridSpacingDecoration is built, since that constructor sets this
        // view's padding.
        recyclerView = (RecyclerView) window.findViewById(R.id.rcv);
        recyclerView.addItemDecoration(new GridSpacingDecoration());
        recyclerView.setHasFixedSize(true);
        MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(context, spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);

        ColorAdapter adapter = new ColorAdapter();
        recyclerView.setAdapter(adapter);

        okButton = (TextView) window.findViewById(R.id.tv_ok);
        // The OK button starts in the current theme colour, with a 0.5-alpha variant passed for
        // the pressed state.
        int color = ThemeColors.getThemeColor();
        StateListDrawable drawable = DrawableUtil.createStateDrawable(color, ThemeColors.withAlpha(color, 0.5f), new float[]{DeviceUtils.dpToPx(20.0F)}, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(okButton, drawable);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        DeviceUtils.isXxhdpi();
        okButton.setTextSize(14.0F);
    }

    /**
     * Public and never set by the constructor; assign it after construction, before the user can
     * tap a swatch.
     */
    public OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
