/*
 * Shows the About screen: a title bar, a vertical list of menu rows, and the app name with its
 * version. The rows are string resource IDs in menuItems. Three rows are always present, and a
 * contact row is added only when the loaded service config has a non-empty ADR_USER_SERVICE_QQ
 * value. AboutItemClickListener reads menuItems, recyclerView, serviceConfig and lifecycleHelper
 * directly from this activity when a row is clicked, so those fields must be set in onCreate
 * before any click. lifecycleHelper is created in onCreate, checks for updates on every resume and
 * is released in onDestroy.
 */
package com.obvetro.scanner.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.util.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared with AboutItemClickListener, which shows this helper's progress dialog when the
     * update row is clicked.
     */
    UpdateManager lifecycleHelper;

    RecyclerView recyclerView;
    /**
     * Each entry is both a row's label and the key that AboutItemClickListener switches on, and
     * list order is row order.
     */
    List<Integer> menuItems;
    /**
     * May be null; the contact row is only added when it is non-null and holds the key, so the
     * click handler reads it only in that case.
     */
    HashMap<String, String> serviceConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        lifecycleHelper = new UpdateManager(this);
        RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
        View vAdjust = findViewById(R.id.v_adjust);
        // Only when the status bar colour was applied is the spacer view sized to the status bar
        // height, keeping the title bar clear of the bar.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            ViewGroup.LayoutParams params = vAdjust.getLayoutParams();
            params.height = DeviceUtils.getStatusBarHeight(this);
        }
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        AppUtils2.applyToolbarStyle(rlTitle, tvTitle, ivBack);

        menuItems = new ArrayList<>();
        menuItems.add(R.string.about_update);
        menuItems.add(R.string.agree_title_agree);
        menuItems.add(R.string.agree_title_privacy);

        serviceConfig = CloudApi.getInstance().loadSysParams(new ArrayList(), false);
        if (serviceConfig != null) {
            // The contact row always comes last, so the list has either three or four rows.
            if (!TextUtils.isEmpty(serviceConfig.get("ADR_USER_SERVICE_QQ"))) {
                menuItems.add(R.string.agree_title_contact_us);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        // The list's size does not depend on its contents, so this lets RecyclerView skip full
        // relayouts.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        AboutAdapter aboutAdapter = new AboutAdapter();
        recyclerView.setAdapter(aboutAdapter);

        TextView tvAppName = (TextView) findViewById(R.id.tv_appName);
        tvAppName.setText(getString(R.string.app_name) + ": " + AppUtils.getVersionName());
        TextView tvCopyright = (TextView) findViewById(R.id.tv_copyrighteh);

        // Denser xxhdpi screens get smaller text: 8 instead of 10 for both footer lines.
        boolean xxhdpi = DeviceUtils.isXxhdpi();
        tvAppName.setTextSize(xxhdpi ? 8 : 10);
        tvCopyright.setTextSize(xxhdpi ? 8 : 10);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.checkUpdate();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleHelper.release();
    }

    /**
     * Builds one row per menuItems entry and reads the outer list live, so the row count follows
     * it.
     */
    public final class AboutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_about, parent, false);
            AboutViewHolder vh = new AboutViewHolder(view);
            boolean xxhdpi = DeviceUtils.isXxhdpi();
            // Row labels are 14 on xxhdpi screens and 16 otherwise, set once when the holder is
            // created.
            vh.nameView.setTextSize(xxhdpi ? 14 : 16);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AboutViewHolder aboutViewHolder = (AboutViewHolder) holder;
            int menuItem = menuItems.get(position);
            aboutViewHolder.nameView.setText(menuItem);
            // The listener resolves the row from the clicked view at click time, so a recycled
            // holder still maps to its current position.
            aboutViewHolder.itemView.setOnClickListener(new AboutItemClickListener(AboutActivity.this));
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        public final class AboutViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;

            public AboutViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
            }
        }
    }

    /**
     * Adds 2dp above and 2dp below each row, leaving 4dp between neighbours; drawing is left to
     * the default.
     */
    public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // For example, on a density of 3.0 this is 6px top and bottom.
            int dp2px = DeviceUtils.dpToPx(2.0F);
            outRect.set(0, dp2px, 0, dp2px);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back layout registers this activity as its listener.
        int id = v.getId();
        if (id == R.id.ll_back) {
            onBackPressed();
        }
    }

}
