/*
 * Shows the settings screen: a themed title bar over a vertical list of rows. The first three rows
 * are switches backed by AppPrefs: auto-sync, open-folder-first, and the password lock, which
 * counts as on when its stored string is non-empty. The other rows open the color picker, the
 * about screen, or an error-report share. The list has five rows, or six when the loaded account's
 * phone number equals one fixed string. The activity and its inner adapter share themeColor,
 * rootLayout, titleLayout and recyclerView. Password changes come back through onActivityResult to
 * redraw row 2, and leaving the screen may start HandleService work.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.util.ZipShareThread;
import com.obvetro.scanner.widget.CustomToggleButton;
import com.obvetro.scanner.widget.DialogSelectColor;
import com.obvetro.scanner.widget.LoadingDialog;

import java.util.ArrayList;

/**
 * 设置
 */
public class SetActivity extends BaseActivity implements OnClickListener {

    private LinearLayout rootLayout;
    private RelativeLayout titleLayout;
    private RecyclerView recyclerView;
    private SetAdapter adapter;
    /**
     * Current theme color. onCreateViewHolder reads it when tinting new switch rows, and the color
     * listener replaces it, so rows created after a color change use the new color.
     */
    private int themeColor;

    /**
     * Auto-sync flag as stored when this activity object was built, since field initializers run
     * before onCreate. onBackPressed compares it with the value stored at exit to detect an
     * off-to-on change made on this screen.
     */
    private boolean isChecked = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        themeColor = ThemeColors.getThemeColor();
        rootLayout = (LinearLayout) findViewById(R.id.ll_parent);
        rootLayout.setBackgroundColor(themeColor);

        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp tall when setStatusBarColor returns true and 50dp otherwise. The
        // height is written straight into the existing layout params during onCreate, before the
        // first layout pass.
        boolean hasNotch = DeviceUtils.setStatusBarColor(this, themeColor);
        if (hasNotch) {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(35.0F);
        } else {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(50.0F);
        }

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        AppUtils2.applyToolbarStyle(titleLayout, tvTitle, ivBack);

        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        ItemSpaceDecoration itemDecoration5 = new ItemSpaceDecoration();
        recyclerView.addItemDecoration(itemDecoration5);
        // Fixed size tells the RecyclerView that adapter changes, such as the notifyItemChanged(2)
        // in onActivityResult, do not need to remeasure the list itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter loads the account in its constructor, so the row count is settled once,
        // here.
        adapter = new SetAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Request code 0 is used only by the password row's PSWActivity launches. That row's switch
     * was flipped on click without saving anything. Rebinding row 2 re-reads KEY_STR_PWD_LOCK, so
     * the switch shows whether a password is actually stored now, whatever the result code.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            adapter.notifyItemChanged(2);
        }
    }

    /**
     * super.onBackPressed runs first, so the activity is already finishing when the sync check
     * runs. The title's back arrow also ends up here through onClick.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();

        // Only a false-to-true change since creation triggers work. Turning sync off, leaving it
        // as it was, or switching it on and back off sends nothing.
        boolean checked = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");
        /**
         * 本来未开启，设置时开启，要进行初次同步操作
         */
        if (!isChecked && checked) {
            // Two separate start requests go to HandleService, one with type 1 and then one with
            // type 4, each in its own Intent's "type" extra.
            Intent intent = new Intent(SetActivity.this, HandleService.class);
            intent.putExtra("type", 1);
            startService(intent);
            Intent intent2 = new Intent(SetActivity.this, HandleService.class);
            intent2.putExtra("type", 4);
            startService(intent2);
        }
    }

    /**
     * Adapter for a fixed settings list. Rows are chosen by position number rather than from a
     * data list, so getItemViewType, onBindViewHolder and getItemCount must agree on which
     * position is which row.
     */
    final class SetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private UserProfile userInfo;
        private int itemWidth;

        /**
         * userInfo is loaded once here. getItemCount accepts a null result and then shows five
         * rows.
         */
        public SetAdapter() {
            itemWidth = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40.0F);

            ArrayList<String> errMsgList = new ArrayList<String>();
            userInfo = CloudApi.getInstance().loadAccount(errMsgList, false);
        }

        /**
         * Builds one of two row layouts: type 0 is a switch row from recycler_set_syn, and type 1
         * an arrow row from recycler_set_color. getItemViewType only ever yields these two, so
         * holder is never left null.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            RecyclerView.ViewHolder holder = null;
            switch (i) {
                case 0:
                    View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_set_syn, parent, false);
                    ToggleViewHolder itemViewHolder1 = new ToggleViewHolder(v1);
                    holder = itemViewHolder1;
                    GradientDrawable drawable1 = DrawableUtil.createRoundedDrawable(0xeeffffff, DeviceUtils.dpToPx(40.0F));
                    CompatUtil.setViewBackground(itemViewHolder1.itemView, drawable1);

                    // The switch's on-track color comes from themeColor at the time the row is
                    // created; for rows already on screen, onColorSelected updates it later.
                    itemViewHolder1.toggleButton.setBgOnColor(ThemeColors.withAlpha(themeColor, 125.0F));

                    boolean xxhdpi = DeviceUtils.isXxhdpi();
                    itemViewHolder1.titleView.setTextSize(14.0F);

                    // 按屏幕密度调整开关尺寸
                    CustomToggleButton button = itemViewHolder1.toggleButton;
                    // The size in dp is 40x23 on xxhdpi screens and 43x25 otherwise, converted to
                    // pixels with the button's own context.
                    int width = xxhdpi ? 40 : 43;
                    int height = xxhdpi ? 23 : 25;
                    button.width = DeviceUtils.dip2px(button.context, width);
                    button.height = DeviceUtils.dip2px(button.context, height);
                    // The thumb moves between centers set one half-height in from each end. For
                    // example, a 120x69 px switch gives startX 34.5 and endX 85.5, and thumbX
                    // snaps to the end that matches the current checked state.
                    button.endX = button.width - button.height / 2.0F;
                    button.startX = button.height / 2.0F;
                    button.thumbX = button.checked ? button.endX : button.startX;
                    // Both rectangles are rebuilt from the new size, with the inner one inset by
                    // padding on every side. invalidate then redraws the switch with the new
                    // geometry.
                    button.trackRect = new RectF(0.0F, 0.0F, button.width, button.height);
                    button.innerRect = new RectF(button.padding, button.padding,
                            button.width - button.padding, button.height - button.padding);
                    button.invalidate();
                    break;

                case 1:
                    View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_set_color, parent, false);
                    ArrowViewHolder itemViewHolder2 = new ArrowViewHolder(v2);
                    holder = itemViewHolder2;
                    GradientDrawable drawable2 = DrawableUtil.createRoundedDrawable(0xeeffffff, DeviceUtils.dpToPx(40.0F));
                    CompatUtil.setViewBackground(itemViewHolder2.itemView, drawable2);

                    StateListDrawable drawable21 = DrawableUtil.createTintedDrawable(175, R.drawable.next);
                    itemViewHolder2.iconView.setImageDrawable(drawable21);

                    DeviceUtils.isXxhdpi();
                    itemViewHolder2.titleView.setTextSize(14.0F);
                    break;
            }
            return holder;
        }

        /**
         * Binds by position, not by view type. Positions 0 to 2 are cast to ToggleViewHolder and 3
         * to 5 to ArrowViewHolder, which matches getItemViewType.
         */
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (position) {
                case 0:     //自动同步到云端
                case 1:     //先打开文件夹
                case 2:     //密码锁
                    ToggleViewHolder toggleViewHolder = (ToggleViewHolder) holder;
                    // Each switch position sets its own title, its stored state and an 18dp square
                    // left icon. setBounds is needed because setCompoundDrawables, unlike the
                    // WithIntrinsicBounds variant, draws the drawable at its current bounds.
                    int resId = 0;
                    boolean checked = false;
                    if (position == 0) {
                        resId = R.string.set_auto_syn_to_cloud;
                        checked = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");
                        Drawable drawable0 = CompatUtil.getDrawable2(R.drawable.set_sync);
                        int size0 = DeviceUtils.dpToPx(18.0F);
                        drawable0.setBounds(0, 0, size0, size0);
                        toggleViewHolder.titleView.setCompoundDrawables(drawable0, null, null, null);
                    }
                    if (position == 1) {
                        resId = R.string.set_open_fold_first;
                        checked = AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST");
                        Drawable drawable0 = CompatUtil.getDrawable2(R.drawable.set_folder);
                        int size0 = DeviceUtils.dpToPx(18.0F);
                        drawable0.setBounds(0, 0, size0, size0);
                        toggleViewHolder.titleView.setCompoundDrawables(drawable0, null, null, null);
                    }
                    if (position == 2) {
                        resId = R.string.set_pwd;
                        // The password lock has no boolean of its own; it is on exactly when
                        // KEY_STR_PWD_LOCK holds a non-empty string.
                        checked = !TextUtils.isEmpty(AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK"));
                        Drawable drawable0 = CompatUtil.getDrawable2(R.drawable.set_lock);
                        int size0 = DeviceUtils.dpToPx(18.0F);
                        drawable0.setBounds(0, 0, size0, size0);
                        toggleViewHolder.titleView.setCompoundDrawables(drawable0, null, null, null);
                    }
                    toggleViewHolder.titleView.setText(resId);
                    // Bind and color refreshes pass false here, while the click handler below
                    // passes true.
                    toggleViewHolder.toggleButton.setChecked(checked, false);
                    // A new listener is attached on every bind. It does not capture the bound
                    // position; it works the position out again at click time, so a recycled or
                    // moved row still acts on the right setting.
                    toggleViewHolder.toggleButton.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(View v) {

                            // Walks up from the clicked button to the first ancestor with id
                            // ll_parent. That ancestor must be the row's item view for
                            // getChildAdapterPosition to resolve it. If no ancestor matches,
                            // parent ends up as the topmost ancestor.
                            View parent = null;
                            while (v.getParent() != null) {
                                parent = (View) v.getParent();
                                if (parent.getId() == R.id.ll_parent) {
                                    break;
                                }
                                v = parent;
                            }
                            if (parent != null) {
                                int position = recyclerView.getChildAdapterPosition(parent);
                                // A negative result, NO_POSITION, means the row has no current
                                // adapter position, and the click does nothing.
                                if (position >= 0) {
                                    ToggleViewHolder viewHolder = (ToggleViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                                    if (viewHolder != null) {
                                        if (position == 0) {
                                            // Auto-sync and open-folder-first flip both the switch
                                            // and the stored boolean straight away.
                                            boolean checked = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");
                                            viewHolder.toggleButton.setChecked(!checked, true);
                                            AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", !checked);
                                        }
                                        if (position == 1) {
                                            boolean checked = AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST");
                                            viewHolder.toggleButton.setChecked(!checked, true);
                                            AppPrefs.getInstance().putBoolean("KEY_BOL_OPEN_FOLD_FIRST", !checked);
                                        }
                                        if (position == 2) {
                                            // The password switch is flipped on screen, but no
                                            // preference is written here. PSWActivity opens with
                                            // type 3 when a password exists and type 1 when none
                                            // does, and onActivityResult later rebinds this row
                                            // from the stored string.
                                            boolean checked = !TextUtils.isEmpty(AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK"));
                                            viewHolder.toggleButton.setChecked(!checked, true);
                                            if (checked) {
                                                Intent intent = new Intent(SetActivity.this, PSWActivity.class);
                                                intent.putExtra("EXTRA_INT_TYPE", 3);
                                                startActivityForResult(intent, 0);
                                            } else {
                                                Intent intent = new Intent(SetActivity.this, PSWActivity.class);
                                                intent.putExtra("EXTRA_INT_TYPE", 1);
                                                startActivityForResult(intent, 0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                    break;

                case 3:     //颜色
                    // Arrow rows 3 to 5 all bind the same way: a title, an 18dp left icon, and a
                    // click listener on the whole row.
                    ArrowViewHolder arrowViewHolder3 = (ArrowViewHolder) holder;
                    arrowViewHolder3.titleView.setText(R.string.set_color);
                    Drawable drawable3 = CompatUtil.getDrawable2(R.drawable.set_theme);
                    int size3 = DeviceUtils.dpToPx(18.0F);
                    drawable3.setBounds(0, 0, size3, size3);
                    arrowViewHolder3.titleView.setCompoundDrawables(drawable3, null, null, null);
                    arrowViewHolder3.itemView.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(View v) {
                            // A new DialogSelectColor is built on each click. An exception thrown
                            // while showing it is only printed, and a null inner dialog is simply
                            // not shown.
                            DialogSelectColor dialog = new DialogSelectColor(SetActivity.this);
                            try {
                                if (dialog.dialog != null) {
                                    dialog.dialog.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.listener = new DialogSelectColor.OnColorSelectedListener() {
                                @Override public void onColorSelected(int color) {
                                    // Storing the color in themeColor makes switch rows that
                                    // onCreateViewHolder creates later use it as well.
                                    themeColor = color;
                                    rootLayout.setBackgroundColor(color);
                                    titleLayout.setBackgroundColor(color);
                                    DeviceUtils.setStatusBarColor(SetActivity.this, color);

                                    // findViewHolderForAdapterPosition returns null for rows that
                                    // are not laid out, so only rows on screen are recolored. Each
                                    // one is re-set to its stored state so it repaints with the
                                    // new track color.
                                    ToggleViewHolder viewHolder0 = (ToggleViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                                    if (viewHolder0 != null) {
                                        viewHolder0.toggleButton.setBgOnColor(ThemeColors.withAlpha(color, 125.0F));
                                        boolean isChecked = AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN");
                                        viewHolder0.toggleButton.setChecked(isChecked, false);
                                    }

                                    ToggleViewHolder viewHolder1 = (ToggleViewHolder) recyclerView.findViewHolderForAdapterPosition(1);
                                    if (viewHolder1 != null) {
                                        viewHolder1.toggleButton.setBgOnColor(ThemeColors.withAlpha(color, 125.0F));
                                        boolean isChecked1 = AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST");
                                        viewHolder1.toggleButton.setChecked(isChecked1, false);
                                    }

                                    ToggleViewHolder viewHolder2 = (ToggleViewHolder) recyclerView.findViewHolderForAdapterPosition(2);
                                    if (viewHolder2 != null) {
                                        viewHolder2.toggleButton.setBgOnColor(ThemeColors.withAlpha(color, 125.0F));
                                        boolean isChecked2 = !TextUtils.isEmpty(AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK"));
                                        viewHolder2.toggleButton.setChecked(isChecked2, false);
                                    }

                                    // The color change is broadcast as ACTION_SKIN_CHANGE only
                                    // after this screen has updated its own views.
                                    Intent intent = new Intent("ACTION_SKIN_CHANGE");
                                    sendBroadcast(intent);
                                }
                            };
                        }
                    });
                    break;

                case 4:     //关于
                    ArrowViewHolder arrowViewHolder4 = (ArrowViewHolder) holder;
                    arrowViewHolder4.titleView.setText(R.string.wo_about);
                    Drawable drawable4 = CompatUtil.getDrawable2(R.drawable.wo_about);
                    int size4 = DeviceUtils.dpToPx(18.0F);
                    drawable4.setBounds(0, 0, size4, size4);
                    arrowViewHolder4.titleView.setCompoundDrawables(drawable4, null, null, null);
                    arrowViewHolder4.itemView.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(View v) {
                            Intent intent = new Intent(SetActivity.this, AboutActivity.class);
                            startActivity(intent);
                        }
                    });
                    break;

                case 5:     //错误信息
                    ArrowViewHolder arrowViewHolder5 = (ArrowViewHolder) holder;
                    arrowViewHolder5.titleView.setText(R.string.set_error);
                    Drawable drawable5 = CompatUtil.getDrawable2(R.drawable.wo_about);
                    int size5 = DeviceUtils.dpToPx(18.0F);
                    drawable5.setBounds(0, 0, size5, size5);
                    arrowViewHolder5.titleView.setCompoundDrawables(drawable5, null, null, null);
                    arrowViewHolder5.itemView.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(View v) {
                            // The loading dialog is shown before the thread starts, and the thread
                            // receives it together with this activity.
                            LoadingDialog dialog = new LoadingDialog(SetActivity.this, true, true);
                            dialog.show();
                            new ZipShareThread(SetActivity.this, dialog).start();
                        }
                    });
                    break;
            }
        }

        /**
         * Six rows, which adds the error-report row at position 5, only when an account was loaded
         * and its phoneNumber equals this exact string; otherwise five.
         */
        @Override public int getItemCount() {
            if (userInfo != null && userInfo.phoneNumber.equals("+8613800000000")) {
                return 6;
            } else {
                return 5;
            }
        }

        /**
         * Positions 0 to 2 use the switch layout (type 0) and 3 to 5 the arrow layout (type 1).
         * Any other position falls back to 0.
         */
        @Override public int getItemViewType(int position) {
            switch (position) {
                case 0:     //自动同步到云端
                case 1:     //先打开文件夹
                case 2:     //密码锁
                    return 0;
                case 3:     //颜色
                case 4:     //关于
                case 5:     //错误信息
                    return 1;
                default:
                    return 0;
            }
        }

        /**
         * Holds the title and switch of a switch row. Both the adapter and the color listener read
         * these fields directly.
         */
        final class ToggleViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private CustomToggleButton toggleButton;

            private ToggleViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv_title);
                toggleButton = (CustomToggleButton) itemView.findViewById(R.id.customToggleButton);
            }
        }

        /**
         * Holds the title and arrow icon of an arrow row.
         */
        final class ArrowViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private ImageView iconView;

            private ArrowViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv_title);
                iconView = (ImageView) itemView.findViewById(R.id.iv_next);
            }
        }

    }

    /**
     * The first row gets 30dp above and 15dp below; every other row gets only 15dp below, so
     * consecutive rows are 15dp apart.
     */
    public final class ItemSpaceDecoration extends RecyclerView.ItemDecoration {
        @Override public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            int count = parent.getAdapter().getItemCount();

            if (pos == 0) {
                outRect.set(0, DeviceUtils.dpToPx(30.0F), 0, DeviceUtils.dpToPx(15.0F));
            } else {
                outRect.set(0, 0, 0, DeviceUtils.dpToPx(15.0F));
            }
        }
    }
}
