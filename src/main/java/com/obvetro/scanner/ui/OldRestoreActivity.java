/*
 * Shows an old photo scaled to fit its frame and lets the user pick restoration options on the
 * first page of a three-page horizontal pager. Tapping restore sends the photo to a cloud restore
 * call on a worker thread, then shows the result beside the original with a two-second comparison
 * animation. Saving writes the result to disk and the scan database, optionally copies it to the
 * gallery, and returns to the caller. Worker threads hand results back to the main thread through
 * runOnUiThread or RestoreHandler, and they share the mode fields, the bitmaps, the upload cache
 * paths and the quota data that refreshRestoreCount loads. The screen always ends through
 * onBackPressed, which deletes the upload caches and returns the flags and the scan process to the
 * caller.
 */
package com.obvetro.scanner.ui;

import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.Filter;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.JpegUtil;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.GuideDialog;
import com.obvetro.scanner.widget.IVPicConstract;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.PageRecyclerViewH;
import com.obvetro.scanner.widget.ProgressDialog;
import com.obvetro.scanner.widget.ShareDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** 
 * @description 老照片修复界面
 */
public class OldRestoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the launching intent. SaveThread reads and changes its fields without a null
     * check, so the caller must supply it. onBackPressed returns it to the caller.
     */
    private ScanProcess scanProcess; // 流程信息

    // 修复按钮，显示剩余次数
    private TextView restoreButton;

    /**
     * Created in onCreate, so it is bound to the main thread's looper. RestoreThread sends its
     * success or failure message through it.
     */
    private RestoreHandler restoreHandler;
    /**
     * Shown while the quota refreshes and while a save runs. RefreshThread hides it, and so do the
     * save thread and the permission-denied callback.
     */
    private LoadingDialog loadingView;
    /**
     * Shown only from the RestoreThread constructor. It is dismissed on each exit path of the
     * restore: the quota-refused UI, and both handler cases.
     */
    private ProgressDialog progressDialog;

    // 恢复选项
    private int scratchMode = 0; // 划痕处理：0，不处理；1，处理
    private int colorMode = 0; // 着色选项：0，不着色；1，着色
    /**
     * The option handlers keep scratchMode at 1 only while clarifyMode is 1. Turning clarify off
     * clears scratch, and turning scratch on forces clarify on.
     */
    private int clarifyMode = 1; // 高清选项: 0，不开；1，开

    /**
     * Holds three fixed pages. Page 0 holds the option checkboxes, and pages 1 and 2 hold feature
     * descriptions.
     */
    private PageRecyclerViewH picRecyclerView;
    /**
     * Gets one dot per pager page. The selected state marks the current page.
     */
    private LinearLayout dotsLayout;

    /**
     * picHeight starts at 0, so the first layout pass that gives the frame a height triggers the
     * decode. picWidth is known in onCreate.
     */
    private int picHeight, picWidth; // 显示图片的控件宽高
    /**
     * The local photo. It is used both for the on-screen decode and as the source of the upload
     * copies.
     */
    private String path; // 提交的图片路径
    /**
     * originBitmap is the photo scaled to the view. restoredBitmap is set by the worker thread and
     * cleared by "last step". While it is null, save and finish only show a hint.
     */
    private Bitmap originBitmap, restoredBitmap;  // 修复前的图和修复完成的图
    private ImageView picView;  // 显示图像的ImageView
    private IVPicConstract picContrastView;  // 对比图

    /**
     * cropPath is the 512-limited upload copy used when scratch removal is on. cropPathAlt is the
     * 1024-limited copy used otherwise. Each is created once and reused by later restores, then
     * deleted in onBackPressed.
     */
    private String cropPath, cropPathAlt; // 上传图的缓存路径
    /**
     * Filled by refreshRestoreCount. RestoreThread later reads the share setting from it, and the
     * code treats it as absent when null.
     */
    private HashMap<String, String> configMap; // 服务器配置参数
    /**
     * Refreshed by refreshRestoreCount. A non-empty VIP expiry date means the user may restore
     * without a count.
     */
    private UserProfile restoreInfo; // 用户信息

    /**
     * Both flags start false and are returned to the caller. Only closing the GIF guide dialog
     * sets them, and it sets both to true.
     */
    private boolean shouldFinish = false;
    private boolean jumpedToRestore = false;

    /**
     * Builds the whole screen. It sets up the dialogs and the handler, reads the intent, styles
     * the buttons, and builds the pager and its dots. It then defers the photo decode until layout
     * gives the frame a height, and starts a quota refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_restore);

        // Must exist before any RestoreThread can post to it.
        restoreHandler = new RestoreHandler(this);
        loadingView = new LoadingDialog(this, true, true);
        progressDialog = new ProgressDialog(this, getString(R.string.progress_hint_old_restore_time),
                false);

        Intent intent = getIntent();
        // SaveThread and onBackPressed depend on this extra.
        scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
        path = intent.getStringExtra("path");

        // 设置顶部工具栏风格
        RelativeLayout rlTitle = findViewById(R.id.rl_title);
        // The boolean returned when the status bar is coloured selects a 35dp or a 50dp title bar.
        boolean compact = DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor());
        ViewGroup.LayoutParams layoutParams = rlTitle.getLayoutParams();
        if (compact) {
            layoutParams.height = DeviceUtils.dpToPx(35f);
        } else {
            layoutParams.height = DeviceUtils.dpToPx(50f);
        }

        TextView titleTv = findViewById(R.id.tv_title);
        LinearLayout backBtn = findViewById(R.id.ll_back);
        backBtn.setOnClickListener(this);
        ImageView backIv1 = findViewById(R.id.iv_back);
        AppUtils2.applyToolbarStyle(rlTitle, titleTv, backIv1);

        // 设置完成按钮
        ImageView finishImg = findViewById(R.id.iv_finish);
        // A white tint normally, and a translucent white while pressed. The same icon is used for
        // both states.
        StateListDrawable finishDr = DrawableUtil.getStateDrawable(Color.WHITE, 0x44ffffff, R.drawable.member_gou,
                R.drawable.member_gou, android.R.attr.state_pressed);
        finishImg.setImageDrawable(finishDr);
        LinearLayout finishBtn = findViewById(R.id.ll_finish);
        finishBtn.setOnClickListener(this);

        // 设置说明和上一步按钮
        LinearLayout detailBtn = findViewById(R.id.ll_detail);
        ImageView detailImg = findViewById(R.id.iv_detail);
        StateListDrawable detailDr = DrawableUtil.getAlphaDrawable(50, R.drawable.bdcrop_detail);
        detailImg.setImageDrawable(detailDr);
        detailBtn.setOnClickListener(this);

        LinearLayout backStepBtn = findViewById(R.id.ll_lastStep);
        ImageView backStepImg = findViewById(R.id.iv_lastStep);
        StateListDrawable shapeSd = DrawableUtil.getStateDrawable(Color.WHITE, 0x22ffffff, R.drawable.oldrestore_back, R.drawable.oldrestore_back,
                android.R.attr.state_pressed);
        backStepImg.setImageDrawable(shapeSd);
        TextView backStepTv = findViewById(R.id.tv_lastStep);
        // The text colour dims while pressed. It is shared by the last-step text and the restore
        // button.
        ColorStateList shapeCl = DrawableUtil.getColorStateList(0xEEFFFFFF, 0x22000000,
                android.R.attr.state_pressed);
        backStepTv.setTextColor(shapeCl);
        backStepBtn.setOnClickListener(this);

        // 设置修复按钮
        restoreButton = findViewById(R.id.tv_restore);
        int restoreBk = CompatUtil.getColor2(R.color.themeSub);
        // The restore button gets a rounded background with a 30dp corner. Its pressed state uses
        // the sub-theme colour at half alpha.
        StateListDrawable restoreSd = DrawableUtil.getRoundStateDrawable(restoreBk, ThemeColors.withAlpha(restoreBk, 0.5f),
                new float[]{DeviceUtils.dpToPx(30f)}, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(restoreButton, restoreSd);
        restoreButton.setTextColor(shapeCl);
        restoreButton.setOnClickListener(this);

        // 设置保存按钮
        LinearLayout saveBtn = findViewById(R.id.ll_save);
        ImageView saveImg = findViewById(R.id.iv_save);
        StateListDrawable saveSd = DrawableUtil.getStateDrawable(Color.WHITE, 0x22ffffff, R.drawable.handle_save, R.drawable.handle_save,
                android.R.attr.state_pressed);
        saveImg.setImageDrawable(saveSd);
        TextView saveTv = findViewById(R.id.tv_save);
        saveTv.setTextColor(DrawableUtil.getColorStateList(0xEEFFFFFF, 0x22000000,
                android.R.attr.state_pressed));
        saveBtn.setOnClickListener(this);

        // 功能介绍页RecyclerView
        picRecyclerView = findViewById(R.id.pageRecyclerViewH);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        RestoreAdapter adapter = new RestoreAdapter();
        picRecyclerView.setAdapter(adapter);
        picRecyclerView.setLayoutManager(layoutManager);
        // Keeps exactly one dot selected. It clears the dot of the previous page, then selects the
        // new one.
        picRecyclerView.setCustomListener(new PageRecyclerViewH.CustomListener() {
            // Starts at 0 to match the dot that is selected after the dots are built.
            private int page = 0; // 当前选中的页

            @Override
            public void onPageChange(int page) {
                if (this.page >= 0) {
                    // getChildAt returns null for an index outside the three dots. The page
                    // indexes reported here must therefore stay between 0 and 2.
                    dotsLayout.getChildAt(this.page).setSelected(false);
                }
                dotsLayout.getChildAt(page).setSelected(true);
                this.page = page;
            }

            @Override
            public void onLoadMore(boolean isLoad) {

            }
        });

        picContrastView = findViewById(R.id.ivPicContract);

        // 页码指示点
        dotsLayout = findViewById(R.id.ll_dots);
        // Three dots, matching RestoreAdapter.getItemCount.
        for (int i = 0; i < 3; i++) {
            StateListDrawable shapeSd2 = DrawableUtil.getOvalStateDrawable(0xFFAAAAAA, 0xFF444444, android.R.attr.state_selected);
            ImageView img = new ImageView(this);
            CompatUtil.setViewBackground(img, shapeSd2);
            dotsLayout.addView(img);

            // The params are read after addView because addView gives the view default
            // LinearLayout params. Each dot is then set to 6dp square.
            LinearLayout.LayoutParams imgLayoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
            imgLayoutParams.width = DeviceUtils.dpToPx(6);
            imgLayoutParams.height = imgLayoutParams.width;
            // Every dot but the first gets a 10dp gap to its left.
            if (i != 0) {
                imgLayoutParams.leftMargin = DeviceUtils.dpToPx((float) 10);
            } else {
                imgLayoutParams.leftMargin = 0;
            }
        }
        // Page 0 starts selected, matching the listener's initial page value.
        dotsLayout.getChildAt(0).setSelected(true);

        View edge = findViewById(R.id.v_edge);
        Drawable edgeDr = DrawableUtil.getEdgeDrawable(Color.WHITE, Color.TRANSPARENT, DeviceUtils.dpToPx(6));
        CompatUtil.setViewBackground(edge, edgeDr);

        // 计算宽高
        picView = findViewById(R.id.iv_pic);
        final RelativeLayout rlPic = findViewById(R.id.rl_pic);
        final RelativeLayout.LayoutParams picParams = (RelativeLayout.LayoutParams) picView.getLayoutParams();
        // Only the width can be computed before layout, from the screen width minus the image
        // margins. The height waits for the layout listener.
        picWidth = DeviceUtils.getScreenWidth() - picParams.leftMargin - picParams.rightMargin;

        // 设置左下说明文字和按钮
        TextView hintTv = findViewById(R.id.tv_hint);
        // The pressed colour has zero alpha, so the hint text vanishes while pressed. The icon
        // below uses the same pair of colours.
        ColorStateList hintCl = DrawableUtil.getColorStateList(0xffaaaaaa, 0x00aaaaaa,
                android.R.attr.state_pressed);
        hintTv.setTextColor(hintCl);
        ImageView hintImg = findViewById(R.id.iv_hint);
        StateListDrawable hintSd = DrawableUtil.getStateDrawable(0xffaaaaaa, 0x00aaaaaa, R.drawable.bdcrop_detail, R.drawable.bdcrop_detail,
                android.R.attr.state_pressed);
        // The state drawable is given a fixed 12dp bound.
        hintSd.setBounds(0, 0, DeviceUtils.dpToPx(12f), DeviceUtils.dpToPx(12f));
        hintImg.setImageDrawable(hintSd);
        LinearLayout hintBtn = findViewById(R.id.ll_hint);
        hintBtn.setOnClickListener(this);

        // 布局完成后按控件大小加载原图
        ViewTreeObserver.OnGlobalLayoutListener gbListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a 1200px frame with 20px top and bottom margins gives curHeight 1160.
                int curHeight = rlPic.getHeight() - picParams.topMargin - picParams.bottomMargin;
                if (picHeight != curHeight) {
                    picHeight = curHeight;
                    originBitmap = DrawableUtil.decodeBitmap(path, picWidth, picHeight);
                    // If the decode fails, picHeight has already been updated. The same height
                    // will not retry the decode, and the image stays hidden.
                    if (originBitmap == null) {
                        return;
                    }
                    // The longer side decides the width. With an 800x600 photo (ratio 1.33) in a
                    // 1000x1160 area (ratio 0.86), ratio1 is greater, so mWidth is 1000. A 600x800
                    // photo (ratio 0.75) gives mWidth = 1160 × 0.75 = 870.
                    float ratio1 = originBitmap.getWidth() * 1.0f / originBitmap.getHeight();
                    float ratio2 = picWidth * 1.0f / picHeight;
                    int mWidth = ratio1 > ratio2 ? picWidth : (int) (picHeight * ratio1);
                    // The photo is rescaled only when its decoded width differs from the target
                    // width.
                    if (originBitmap != null && mWidth != originBitmap.getWidth()) {
                        originBitmap = DrawableUtil.scaleBitmap(originBitmap, mWidth);
                    }
                    if (originBitmap != null) {
                        Bitmap bmp = originBitmap;
                        picView.setImageBitmap(bmp);
                        RelativeLayout.LayoutParams mPicParams = (RelativeLayout.LayoutParams) picView.getLayoutParams();
                        // The ImageView is sized exactly to the bitmap. This sizes the later
                        // comparison to the same area.
                        mPicParams.width = bmp.getWidth();
                        mPicParams.height = bmp.getHeight();
                        picView.setLayoutParams(mPicParams);
                        picView.setVisibility(View.VISIBLE);
                        // A new layout resets the display to the original photo and hides any
                        // shown comparison.
                        picContrastView.setVisibility(View.GONE);
                    }
                }
            }
        };
        // The listener is registered but never removed, so later layout passes keep calling it.
        // After this, a quota refresh starts, and its constructor shows the loading dialog.
        picRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(gbListener);

        // 刷新一下修复次数和用户信息
        new RefreshThread().start();
    }

    /**
     * Request 0 is the permission-settings screen opened by PermissionHelper. Request 1 is the
     * membership page, after which the quota is reloaded because membership may have changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                PermissionHelper.onSettingsResult(this, requestCode);
                break;
            case 1: // membership
                new RefreshThread().start();
                break;
        }
    }

    /**
     * Request code 0 matches the one passed to PermissionHelper.requestPermissions in onClick.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                PermissionHelper.onPermissionsResult(this, requestCode, permissions);
                break;
        }
    }

    /**
     * This is the single exit path. It is reached by the back key, the back button, the end of a
     * save, and the GIF dialog. The result is always RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        try {
            // Each cache is checked separately because only the mode that was used creates its
            // file. A delete failure is printed and does not block leaving.
            if (!TextUtils.isEmpty(cropPath)) {
                FileUtil.deleteFile(new File(cropPath), true);
            }
            if (!TextUtils.isEmpty(cropPathAlt)) {
                FileUtil.deleteFile(new File(cropPathAlt), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The launching intent is reused, so its original extras go back to the caller along with
        // the three added values.
        Intent intent = getIntent();
        intent.putExtra("shouldFinish", shouldFinish);
        intent.putExtra("jumpedToRestore", jumpedToRestore);
        intent.putExtra("scanProcess", scanProcess);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Dispatches every button on the screen. Option checkboxes inside the pager have their own
     * listeners in RestoreAdapter.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.ll_back: // 返回键
                onBackPressed();
                return;
            case R.id.ll_hint: // 左下说明文字和按键
            case R.id.ll_detail:
                GuideDialog guideDialog = new GuideDialog(this, GuideDialog.SceneType.OLD_RESTORE_DETAIL);
                guideDialog.show();
                return;
            case R.id.ll_lastStep: // 回到上一步，取消修复结果
                // Going back a step shows the original photo again. It drops the result, so save
                // and finish are refused until a new restore succeeds.
                picContrastView.setVisibility(View.GONE);
                picView.setVisibility(View.VISIBLE);
                restoredBitmap = null;
                return;
            case R.id.ll_save: // 保存到相册
            case R.id.ll_finish:
                // Both save and finish need a restored image, and neither does anything without
                // one.
                if (restoredBitmap == null) {
                    ToastUtils.showToast(getString(R.string.customtoast_color_clear_hint));
                    return;
                }

                // When this check fails, the membership page opens without a result callback and
                // no save starts.
                if (!AppUtils2.isAdAllowed("")) {
                    Intent intent = new Intent(this, MemberActivity.class);
                    intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.OLD_PHOTO.name());
                    startActivity(intent);
                    return;
                }

                // Shown before the branch. Either SaveThread or the permission-denied callback
                // hides it.
                loadingView.show();
                // Only the gallery save asks for storage permissions, and only after they are
                // granted does it start the thread. Finish starts saving at once.
                if (view.getId() == R.id.ll_save) {
                    String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"};
                    PermissionHelper
                            .requestPermissions(this, 0, new Runnable() {
                                        @Override
                                        public void run() {
                                            new SaveThread(view).start();
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingView.hide();
                                        }
                                    }, permissions
                            );
                } else {
                    new SaveThread(view).start();
                }
                return;
            case R.id.tv_restore: // 提交修复按钮开始消耗次数
                // Each tap starts a new thread. Its constructor shows the progress dialog at once
                // on the main thread, before the quota check runs.
                new RestoreThread(path).start();
                return;
            default:
                break;
        }
    }

    /**
     * Must run off the main thread, because it makes two network loads. It returns the remaining
     * count: unused free restores plus unused shares. Example: a server limit of 3 with 1 used
     * leaves 2, and 2 shares with 1 spent adds 1, for 3 in total. For non-VIP users it also writes
     * "(3)" onto the restore button.
     */
    private int refreshRestoreCount() {
        int vipTimes = 0;
        int freeTimes = 0;
        boolean isVip = false;

        // 先取用户信息判断是否会员
        try {
            // If the load throws, isVip stays false and restoreInfo keeps whatever value it had
            // before.
            ArrayList<String> args = new ArrayList<String>();
            restoreInfo = CloudApi.getInstance()
                    .loadAccount(args, false);
            if (!TextUtils.isEmpty(restoreInfo.getValidVipExpireDate())) {
                isVip = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 服务器配置的免费修复次数
        try {
            ArrayList<String> args = new ArrayList<String>();
            configMap = CloudApi.getInstance()
                    .loadSysParams(args, false);
            // A missing or non-numeric value makes parseInt throw. That exception is caught, and
            // freeTimes stays 0.
            freeTimes = Integer.parseInt(configMap.get("AI_RESTORE_MAX_PREVIEW"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The locally stored used count is subtracted only when the server grants free restores.
        if (freeTimes > 0) {
            int usedCount = AppPrefs.getInstance().getInt("KEY_INT_OLD_RESTORE_COUNT");
            // Clamps at zero. With a limit of 3 and 5 used, freeTimes becomes 0 rather than -2.
            if (usedCount <= freeTimes) {
                freeTimes -= usedCount;
            } else {
                freeTimes = 0;
            }
        }

        // 计算所有的修复总次数
        int sharedTimes = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_RESTORE") - AppPrefs.getInstance().getInt("KEY_INT_RESTORE_COUNT_FROM_SHARE");

        // A negative share balance counts as zero. Shares add to the total even when no free
        // restores are left.
        vipTimes = freeTimes + (sharedTimes >= 0 ? sharedTimes : 0);

        // 非会员时修复次数显示到修复按钮中
        if (!isVip) {
            // A zero count shows the plain label with no suffix.
            final String countText = vipTimes > 0 ? "(" + vipTimes + ")" : "";
            // The button is updated on the main thread because this method runs on worker threads.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restoreButton.setText(getString(R.string.oldrestore_repair) + countText);
                }
            });
        }

        // Returned for VIP users as well. RestoreThread checks VIP status separately, from
        // restoreInfo.
        return vipTimes;
    }

    /**
     * Runs on a worker thread and ends on the main thread by calling onBackPressed, so both save
     * and finish close the screen. The view says whether to also copy the result to the gallery.
     */
    final class SaveThread extends Thread {

        private View view;

        public SaveThread(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            // An existing handle path is overwritten. Otherwise a new timestamp-named PNG is
            // placed in the ".handle" folder.
            String path = scanProcess.handlePath;
            if (TextUtils.isEmpty(path)) {
                File file = new File(FileUtil.getFolder(".handle"),
                        System.currentTimeMillis() + ".png");
                path = file.getAbsolutePath();
            }
            // restoredBitmap is the full server result, not the copy scaled for display.
            FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100, restoredBitmap, path);

            // dirty is set before the "fixed" column is built below, so that column is written as
            // 1.
            scanProcess.dirty = true;
            scanProcess.setHandlePath(path, false, -1.0f);

            ScanDatabase scanDb = new ScanDatabase(OldRestoreActivity.this);
            scanDb.open();
            ContentValues values = new ContentValues();
            values.put("originPath", scanProcess.originPath);
            // The same timestamp is used for both the creation time and the sort order.
            long time = System.currentTimeMillis();
            values.put("createTime", time);
            values.put("displayOrder", time);
            values.put("points", scanProcess.pointsToJson());
            // The name is a language-dependent prefix plus the save time, with dots separating the
            // time parts.
            String format = DateFormatUtils
                    .getChinaDateFormat("yyyy-MM-dd HH.mm.ss")
                    .format(new Date(time));
            values.put("name",
                    (DeviceUtils.isChineseLanguage() ? "新文件 " : "New File ") + format);
            values.put("previewPath", scanProcess.cropPath);
            values.put("previewRatio", scanProcess.cropAngle);
            // Read after setHandlePath has run, so it reflects that call.
            values.put("finalPath", scanProcess.handlePath);
            values.put("handleProcess", scanProcess.getHandleProcess());
            values.put("handleRatio", scanProcess.handleScale);
            values.put("parent_id", scanProcess.parentId);
            values.put("directory", scanProcess.directory);
            values.put("fixed", scanProcess.dirty ? 1 : 0);
            Filter filter = scanProcess.filter;
            // The filter column is written only when a filter is set.
            if (filter != null) {
                values.put("filter", filter.type);
            }
            values.put("pushed", 0);
            // A row is inserted only for a process with a negative id, and the new row id is
            // stored back on it. A process that already has an id gets no row written here.
            if (scanProcess.id < 0) {
                long id = scanDb.insert(values);
                scanProcess.id = (int) id;
            }
            scanDb.close();

            // Only the save button copies the file into the gallery folder under a new timestamp
            // name.
            if (view.getId() == R.id.ll_save) {
                String imgPath = new File(FileUtil.getSaveDir(),
                        System.currentTimeMillis() + ".jpg").getAbsolutePath();
                FileUtil.copyFile(path, imgPath);
                // From KitKat on, only the new file is sent to the media scanner. Older versions
                // broadcast a media-mounted event for all of external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // 发给图库扫描
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(new File(imgPath));
                    intent.setData(uri);
                    sendBroadcast(intent);
                } else {
                    sendBroadcast(
                            new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()))
                    );
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_save_suc));
                    }
                });
            }
            // Both save and finish end here: the loading dialog hides and the screen closes with
            // its result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.hide();
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Its constructor runs on the calling (main) thread and shows the progress dialog. run()
     * refreshes the quota and then either starts the share or membership flow, or uploads the
     * photo and posts the outcome to RestoreHandler.
     */
    final class RestoreThread extends Thread {
        private String path;

        public RestoreThread(String path) {
            this.path = path;
            progressDialog.show();
        }

        @Override
        public void run() {
            // Reloads the account, the config and the counts right before deciding. This is also
            // what fills restoreInfo and configMap, which are read below.
            int vipTimes = refreshRestoreCount();
            // 会员可直接修复
            final boolean isVipFree = restoreInfo != null && !TextUtils.isEmpty(restoreInfo.getValidVipExpireDate());
            // VIP users may always restore. Others need a positive remaining count.
            boolean canRepair = isVipFree || vipTimes > 0;
            if (!canRepair) {
                // Read on the worker thread so the UI runnable gets fixed values.
                final int shareCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_RESTORE");
                final String restoreShareConfig = configMap != null ? configMap.get("ADR_FIRST_SHARE") : null;
                // When configMap is null, no shares are required, so the user goes straight to the
                // membership page.
                final int needShareCount = configMap != null ? AppUtils2.isFeatureEnabled(restoreShareConfig) : 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        // 修复次数不足，调起分享
                        if (shareCount < needShareCount) {
                            // 弹窗分享去
                            final WarningDialog warningDialog =
                                    new WarningDialog(OldRestoreActivity.this, "", getString(R.string.warning_share_to_old_restore_hint),
                                            getString(R.string.warning_share_right_now), getString(R.string.warning_charge));
                            // The listener is assigned after show(). The dialog only calls it on a
                            // later tap.
                            warningDialog.show();
                            warningDialog.listener = new WarningDialog.ButtonCallback() {
                                @Override
                                public void onConfirm() {
                                    // The share dialog is built from the same share setting that
                                    // set the required count.
                                    ShareDialog dialog = AppUtils2.showShareDialog(restoreButton, restoreShareConfig, OldRestoreActivity.this);
                                    dialog.listener = new ShareDialog.ShareListener() {
                                        @Override
                                        public void onSuccess(String platform) {
                                            // A successful share adds one share credit and starts
                                            // a new restore with the same path. That thread's
                                            // refresh counts the new share. Example: 0 shares and
                                            // 0 spent becomes 1 available restore, matching the
                                            // "(1)" label.
                                            ToastUtils.showToast(getString(R.string.share_suc));
                                            int count = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_RESTORE");
                                            count = count + 1;
                                            AppPrefs.getInstance().putInt("KEY_INT_SHARE_COUNT_FOR_RESTORE", count);
                                            restoreButton.setText(getString(R.string.oldrestore_repair) + "(" + 1 + ")");
                                            new RestoreThread(path).start();
                                        }

                                        @Override
                                        public void onFailure(String platform) {
                                            // 分享失败
                                            WarningDialog dialog1 = new WarningDialog(OldRestoreActivity.this, "", getString(R.string.share_failure, platform), getString(R.string.warning_i_know), "");
                                            // A failed share only shows a message. No credit is
                                            // added and no restore is retried.
                                            dialog1.show();
                                        }

                                        @Override
                                        public void onCancel() {
                                            // Cancelling the share opens the membership page
                                            // without a result callback, so the quota is not
                                            // reloaded on return.
                                            ToastUtils.showToast(getString(R.string.share_cancel));
                                            Intent intent = new Intent(OldRestoreActivity.this, MemberActivity.class);
                                            intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.OCR.name());
                                            startActivity(intent);
                                        }
                                    };
                                }

                                @Override
                                public void onCancel() {
                                    // Declining to share opens membership with request code 1.
                                    // onActivityResult then reloads the quota.
                                    Intent intent = new Intent(OldRestoreActivity.this, MemberActivity.class);
                                    intent.putExtra("EXTRA_STR_SOURCE",
                                            MemberActivity.MemberEntrySource.OldRestoreActivity.name());
                                    intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.OLD_PHOTO.name());
                                    startActivityForResult(intent, 1);
                                }
                            };
                        } else {
                            // Enough shares have already been made but no count remains, so the
                            // membership page opens directly.
                            Intent intent = new Intent(OldRestoreActivity.this, MemberActivity.class);
                            intent.putExtra("EXTRA_STR_SOURCE",
                                    MemberActivity.MemberEntrySource.OldRestoreActivity.name());
                            intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.OLD_PHOTO.name());
                            startActivityForResult(intent, 1);
                        }
                    }
                });
                // No message reaches RestoreHandler on this path, because the progress dialog was
                // already dismissed above.
                return;
            }

            // Obtained before the try so the catch block can fill in the same message.
            Message message = restoreHandler.obtainMessage();
            try {
                // 划痕处理用小图上传，其他用最大1024宽度的图
                if (scratchMode == 1) {
                    // The scratch copy is made once per screen. Later restores in this mode upload
                    // the same file. In this branch the decode limit is always 512.
                    if (TextUtils.isEmpty(cropPath)) {
                        File file = new File(FileUtil.getFolder(".ocrCrop"), System.currentTimeMillis() + ".png");
                        cropPath = file.getAbsolutePath();
                        Bitmap bitmap = DrawableUtil.decodeScaledBitmap(path, scratchMode == 1 ? 512 : 1024, 900 * 1024);
                        JpegUtil.native_Compress(bitmap, 100, cropPath);
                    }
                } else {
                    // The non-scratch copy is made once and reused. In this branch the decode
                    // limit is always 1024.
                    if (TextUtils.isEmpty(cropPathAlt)) {
                        File file = new File(FileUtil.getFolder(".ocrCrop"), System.currentTimeMillis() + ".png");
                        cropPathAlt = file.getAbsolutePath();
                        Bitmap bitmap = DrawableUtil.decodeScaledBitmap(path, scratchMode == 1 ? 512 : 1024, 900 * 1024);
                        JpegUtil.native_Compress(bitmap, 100, cropPathAlt);
                    }
                }

                // The remote call runs on this worker thread. The field it sets is later read by
                // RestoreHandler on the main thread.
                restoredBitmap = CloudApi.getInstance()
                        .restoreImage((scratchMode == 1 ? cropPath : cropPathAlt), clarifyMode,
                                scratchMode, colorMode);
                // what 0 means success. On failure, what 1 carries the exception message in obj.
                message.what = 0;
                // Refreshes the count shown on the restore button after a restore is used.
                refreshRestoreCount(); // 修复完成后刷新一下次数
            } catch (Exception e) {
                e.printStackTrace();
                message.what = 1;
                message.obj = e.getMessage();
            }
            restoreHandler.sendMessage(message);
        }
    }

    /**
     * Static, and it holds only a weak reference to the activity, so pending messages do not keep
     * the activity alive. Messages that arrive after the activity is destroyed are dropped.
     */
    public static final class RestoreHandler extends Handler {
        private WeakReference<OldRestoreActivity> activityRef;

        RestoreHandler(OldRestoreActivity activity) {
            activityRef = new WeakReference<OldRestoreActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            OldRestoreActivity activity = activityRef.get();
            if (CompatUtil.isActivityDestroyed(activity)) {
                return;
            }

            switch (msg.what) {
                case 0:
                    activity.progressDialog.dismiss();

                    Bitmap bmp;
                    // Fits the result to the displayed original. Different ratios take a two-axis
                    // matrix scale. Example: a 1024x1366 result shown against an 870x1160 original
                    // scales by about 0.850 and 0.849. Equal ratios with a different width, such
                    // as 1740x2320, use scaleBitmap to 870. The float comparison is exact, so any
                    // tiny ratio difference takes the matrix path.
                    float ratio1 = activity.restoredBitmap.getWidth() * 1.0f / activity.restoredBitmap.getHeight();
                    float ratio2 = activity.originBitmap.getWidth() * 1.0f / activity.originBitmap.getHeight();
                    if (ratio1 != ratio2) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(activity.originBitmap.getWidth() * 1.0f / activity.restoredBitmap.getWidth(),
                                activity.originBitmap.getHeight() * 1.0f / activity.restoredBitmap.getHeight());
                        bmp = Bitmap.createBitmap(activity.restoredBitmap, 0, 0, activity.restoredBitmap.getWidth(),
                                activity.restoredBitmap.getHeight(), matrix, true);
                    } else if (activity.restoredBitmap.getWidth() != activity.originBitmap.getWidth()) {
                        bmp = DrawableUtil.scaleBitmap(activity.restoredBitmap, activity.originBitmap.getWidth());
                    } else {
                        bmp = activity.restoredBitmap;
                    }
                    // INVISIBLE keeps the ImageView's space in the layout while the comparison
                    // view is shown on top.
                    activity.picView.setVisibility(View.INVISIBLE);
                    activity.picContrastView.setVisibility(View.VISIBLE);
                    // 对比动画，2秒
                    final IVPicConstract contrastView = activity.picContrastView;
                    // The comparison progress is reset, then animated from the view's minimum to
                    // its maximum over 2000 ms. Each frame redraws the view.
                    contrastView.progress = 0.0f;
                    ValueAnimator animator = ValueAnimator.ofFloat(contrastView.minProgress, contrastView.maxProgress);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            contrastView.progress = (Float) animation.getAnimatedValue();
                            contrastView.invalidate();
                        }
                    });
                    animator.setDuration(2000L);
                    animator.start();
                    // Set right after start(). Animation updates arrive on later frames, so the
                    // bitmaps are already in place when the first update draws.
                    activity.picContrastView.setBitmaps(
                            activity.originBitmap,
                            bmp,
                            bmp.getWidth(),
                            bmp.getHeight());

                    break;
                case 1:
                    // The exception message from RestoreThread is shown as-is in a dialog with a
                    // single button.
                    activity.progressDialog.dismiss();
                    String message = (String) msg.obj;
                    WarningDialog dialog = new WarningDialog(activity, "", message, activity.getString(R.string.warning_i_know), "");
                    dialog.show();
                    break;
            }
        }
    }

    /**
     * Serves exactly three pages. Position 0 is the option page (type 0). Positions 1 and 2 share
     * the description layout (type 1) but bind different icons and strings.
     */
    final class RestoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public RestoreAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null only for a view type other than 0 or 1, and getItemViewType produces
            // neither.
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 0:
                    View checkView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_oldrestore_check, parent, false);
                    CheckViewHolder cvh = new CheckViewHolder(checkView);
                    holder = cvh;

                    // 25dp is used as the size of the checkbox icon, which swaps images on the
                    // selected state.
                    int pad = DeviceUtils.dpToPx(25);
                    StateListDrawable drawable = DrawableUtil.getStateDrawable(Color.TRANSPARENT,
                            Color.TRANSPARENT, R.drawable.old_restore_not_check,
                            R.drawable.oldrestore_check, android.R.attr.state_selected);
                    drawable.setBounds(0, 0, pad, pad);
                    cvh.clarifyCheck.setCompoundDrawables(drawable, null, null, null);
                    String tv1 = getString(R.string.oldrestore_clarify_o_one);
                    String tv2 = getString(R.string.oldrestore_clarify_o_two);
                    // The second line is styled grey and at 0.7 size. Example: if tv1 is 7
                    // characters, startIndex is 8, which skips the newline, and endIndex is 8 plus
                    // the length of tv2. The three option rows below repeat this pattern.
                    int startIndex = tv1.length() + 1;
                    int endIndex = tv1.length() + 1 + tv2.length();
                    SpannableStringBuilder str = new SpannableStringBuilder(tv1 + "\n" + tv2);
                    ForegroundColorSpan oSpan = new ForegroundColorSpan(0xffaaaaaa);
                    str.setSpan(oSpan,
                            startIndex,
                            endIndex,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    RelativeSizeSpan sSpan = new RelativeSizeSpan(0.7f);
                    str.setSpan(sSpan,
                            startIndex,
                            endIndex,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    cvh.clarifyCheck.setText(str);

                    drawable = DrawableUtil.getStateDrawable(Color.TRANSPARENT,
                            Color.TRANSPARENT, R.drawable.old_restore_not_check,
                            R.drawable.oldrestore_check, android.R.attr.state_selected);
                    drawable.setBounds(0, 0, pad, pad);
                    cvh.colorCheck.setCompoundDrawables(drawable, null, null, null);
                    tv1 = getString(R.string.oldrestore_color_o_one);
                    tv2 = getString(R.string.oldrestore_color_o_two);
                    startIndex = tv1.length() + 1;
                    endIndex = tv1.length() + 1 + tv2.length();
                    str = new SpannableStringBuilder(tv1 + "\n" + tv2);
                    str.setSpan(oSpan,
                            startIndex,
                            endIndex,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    str.setSpan(sSpan,
                            startIndex,
                            endIndex,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    cvh.colorCheck.setText(str);

                    drawable = DrawableUtil.getStateDrawable(Color.TRANSPARENT,
                            Color.TRANSPARENT, R.drawable.old_restore_not_check,
                            R.drawable.oldrestore_check, android.R.attr.state_selected);
                    drawable.setBounds(0, 0, pad, pad);
                    cvh.scratchCheck.setCompoundDrawables(drawable, null, null, null);
                    tv1 = getString(R.string.oldrestore_scratch_o_one);
                    tv2 = getString(R.string.oldrestore_scratch_o_two);
                    startIndex = tv1.length() + 1;
                    endIndex = tv1.length() + 1 + tv2.length();
                    str = new SpannableStringBuilder(tv1 + "\n" + tv2);
                    str.setSpan(oSpan,
                            startIndex,
                            endIndex,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    str.setSpan(sSpan,
                            startIndex,
                            endIndex,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    cvh.scratchCheck.setText(str);

                    drawable = DrawableUtil.getStateDrawable(Color.TRANSPARENT,
                            Color.TRANSPARENT, R.drawable.old_restore_not_check,
                            R.drawable.oldrestore_check, android.R.attr.state_selected);
                    drawable.setBounds(0, 0, pad, pad);
                    cvh.gifCheck.setCompoundDrawables(drawable, null, null, null);
                    tv1 = getString(R.string.oldrestore_gif_o_one);
                    tv2 = getString(R.string.oldrestore_gif_o_two);
                    startIndex = tv1.length() + 1;
                    endIndex = tv1.length() + 1 + tv2.length();
                    str = new SpannableStringBuilder(tv1 + "\n" + tv2);
                    str.setSpan(oSpan,
                            startIndex,
                            endIndex,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    str.setSpan(sSpan,
                            startIndex,
                            endIndex,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    cvh.gifCheck.setText(str);
                    break;
                case 1:
                    View picView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_oldrestore_pic, parent, false);
                    PicViewHolder pvh = new PicViewHolder(picView);
                    holder = pvh;
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            int ic1, tv1, tv2;
            int ic2, tv3, tv4;
            int ic3, tv5, tv6;
            int startIndex, endIndex;
            String tv1Text, tv2Text;
            SpannableStringBuilder spanBuilder;
            Drawable icDrawable;
            int color = 0xffaaaaaa;
            ForegroundColorSpan subSpan = new ForegroundColorSpan(color);
            RelativeSizeSpan sSpan = new RelativeSizeSpan(0.7f);

            switch (viewType) {
                case 0:
                    final CheckViewHolder cvh = (CheckViewHolder) holder;
                    // Checkbox states are set from the mode fields, so a re-bind shows the current
                    // choices.
                    cvh.clarifyCheck.setSelected(clarifyMode == 1);
                    cvh.clarifyCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 关闭高清时同时关闭划痕处理
                            if (clarifyMode == 1) {
                                // Turning clarify off also turns scratch removal off and unchecks
                                // it. Turning clarify back on leaves scratch off.
                                clarifyMode = 0;
                                if (scratchMode == 1) {
                                    scratchMode = 0;
                                    cvh.scratchCheck.setSelected(false);
                                }
                            } else {
                                clarifyMode = 1;
                            }
                            cvh.clarifyCheck.setSelected(clarifyMode == 1);
                        }
                    });

                    cvh.colorCheck.setSelected(colorMode == 1);
                    cvh.colorCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Colorization toggles independently of the other options.
                            if (colorMode == 1) {
                                colorMode = 0;
                            } else {
                                colorMode = 1;
                            }
                            cvh.colorCheck.setSelected(colorMode == 1);
                        }
                    });

                    cvh.scratchCheck.setSelected(scratchMode == 1);
                    cvh.scratchCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (scratchMode == 1) {
                                // Turning scratch off leaves clarify as it was.
                                scratchMode = 0;
                                cvh.scratchCheck.setSelected(scratchMode == 1);
                            } else {
                                // 划痕处理需要同时开启高清
                                if (AppPrefs.getInstance().getBoolean("KEY_BOL_REMIND_SCRACH")) {
                                    // The guide dialog appears while the reminder preference is
                                    // true. Closing it and acting on it both enable scratch and
                                    // clarify, and only the action also stops future reminders.
                                    GuideDialog guideDialog = new GuideDialog(OldRestoreActivity.this, GuideDialog.SceneType.OLD_RESTORE_SCRATCH);
                                    guideDialog.show();
                                    guideDialog.listener = new GuideDialog.GuideListener() {
                                        @Override
                                        public void onClose() {
                                            scratchMode = 1;
                                            if (clarifyMode == 0) {
                                                clarifyMode = 1;
                                                cvh.clarifyCheck.setSelected(true);
                                            }
                                            cvh.scratchCheck.setSelected(scratchMode == 1);
                                        }

                                        @Override
                                        public void onAction() {
                                            AppPrefs.getInstance().putBoolean("KEY_BOL_REMIND_SCRACH", false);
                                            scratchMode = 1;
                                            if (clarifyMode == 0) {
                                                clarifyMode = 1;
                                                cvh.clarifyCheck.setSelected(true);
                                            }
                                            cvh.scratchCheck.setSelected(scratchMode == 1);
                                        }
                                    };
                                } else {
                                    // With the reminder off, scratch turns on at once and forces
                                    // clarify on.
                                    scratchMode = 1;
                                    if (clarifyMode == 0) {
                                        clarifyMode = 1;
                                        cvh.clarifyCheck.setSelected(true);
                                    }
                                    cvh.scratchCheck.setSelected(scratchMode == 1);
                                }
                            }
                        }
                    });

                    // The GIF row never stays checked. Tapping it only opens a guide dialog.
                    cvh.gifCheck.setSelected(false);
                    cvh.gifCheck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GuideDialog guideDialog = new GuideDialog(OldRestoreActivity.this, GuideDialog.SceneType.OLD_RESTORE_GIF);
                            guideDialog.show();
                            guideDialog.listener = new GuideDialog.GuideListener() {
                                @Override
                                public void onClose() {
                                    // Closing the GIF dialog sets both result flags and leaves
                                    // through onBackPressed, which reports them to the caller.
                                    jumpedToRestore = true;
                                    shouldFinish = true;
                                    onBackPressed();
                                }

                                @Override
                                public void onAction() {

                                }
                            };
                        }
                    });
                    break;
                case 1:
                    final PicViewHolder ivh = (PicViewHolder) holder;
                    // 20dp icons are drawn above each description text.
                    int ps = DeviceUtils.dpToPx(20);
                    // Position 1 shows the colour, clarify and contrast descriptions. Position 2
                    // (any other type-1 position) shows the enhance, haze and enlarge set.
                    if (position == 1) {
                        ic1 = R.drawable.oldrestore_color;
                        tv1 = R.string.oldrestore_color_t_one;
                        tv2 = R.string.oldrestore_color_t_two;
                        ic2 = R.drawable.oldrestore_clarify;
                        tv3 = R.string.oldrestore_clarify_t_one;
                        tv4 = R.string.oldrestore_clarify_t_two;
                        ic3 = R.drawable.oldrestore_contrast;
                        tv5 = R.string.oldrestore_contrast_t_one;
                        tv6 = R.string.oldrestore_contrast_t_two;
                    } else {
                        ic1 = R.drawable.oldrestore_color_enhance;
                        tv1 = R.string.oldrestore_color_h_one;
                        tv2 = R.string.oldrestore_color_h_two;
                        ic2 = R.drawable.oldrestore_quwu;
                        tv3 = R.string.oldrestore_quwu_h_one;
                        tv4 = R.string.oldrestore_quwu_h_two;
                        ic3 = R.drawable.oldrestore_amplify;
                        tv5 = R.string.oldrestore_amplfy_h_one;
                        tv6 = R.string.oldrestore_amplfy_h_two;
                    }

                    // The icon bounds must be set, because setCompoundDrawables uses the
                    // drawable's own bounds.
                    icDrawable = CompatUtil.getDrawable2(ic1);
                    icDrawable.setBounds(0, 0, ps, ps);
                    ivh.colorText.setCompoundDrawables(null, icDrawable, null, null);
                    tv1Text = getString(tv1);
                    tv2Text = getString(tv2);
                    // The same two-line styling as the option page: a grey, 0.7-size second line
                    // after the newline.
                    startIndex = tv1Text.length() + 1;
                    endIndex = tv1Text.length() + 1 + tv2Text.length();
                    spanBuilder = new SpannableStringBuilder(tv1Text + "\n" + tv2Text);
                    spanBuilder.setSpan(subSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(sSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ivh.colorText.setText(spanBuilder);

                    icDrawable = CompatUtil.getDrawable2(ic2);
                    icDrawable.setBounds(0, 0, ps, ps);
                    ivh.clarifyText.setCompoundDrawables(null, icDrawable, null, null);
                    tv1Text = getString(tv3);
                    tv2Text = getString(tv4);
                    startIndex = tv1Text.length() + 1;
                    endIndex = tv1Text.length() + 1 + tv2Text.length();
                    spanBuilder = new SpannableStringBuilder(tv1Text + "\n" + tv2Text);
                    spanBuilder.setSpan(subSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(sSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ivh.clarifyText.setText(spanBuilder);

                    icDrawable = CompatUtil.getDrawable2(ic3);
                    icDrawable.setBounds(0, 0, ps, ps);
                    ivh.contrastText.setCompoundDrawables(null, icDrawable, null, null);
                    tv1Text = getString(tv5);
                    tv2Text = getString(tv6);
                    startIndex = tv1Text.length() + 1;
                    endIndex = tv1Text.length() + 1 + tv2Text.length();
                    spanBuilder = new SpannableStringBuilder(tv1Text + "\n" + tv2Text);
                    spanBuilder.setSpan(subSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    spanBuilder.setSpan(sSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ivh.contrastText.setText(spanBuilder);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at three, matching the three page dots built in onCreate.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first page is the option page.
            return position == 0 ? 0 : 1;
        }

        /**
         * Holds the four option rows of page 0. Their click listeners are set again on each bind.
         */
        final class CheckViewHolder extends RecyclerView.ViewHolder {
            private TextView clarifyCheck, colorCheck, scratchCheck, gifCheck;

            private CheckViewHolder(View itemView) {
                super(itemView);
                clarifyCheck = itemView.findViewById(R.id.tv_clarify);
                scratchCheck = itemView.findViewById(R.id.tv_scratch);
                colorCheck = itemView.findViewById(R.id.tv_color);
                gifCheck = itemView.findViewById(R.id.tv_gif);
            }
        }

        /**
         * Holds the three description rows shared by pages 1 and 2.
         */
        final class PicViewHolder extends RecyclerView.ViewHolder {
            private TextView colorText, clarifyText, contrastText;

            private PicViewHolder(View itemView) {
                super(itemView);
                colorText = itemView.findViewById(R.id.tv1);
                clarifyText = itemView.findViewById(R.id.tv2);
                contrastText = itemView.findViewById(R.id.tv3);
            }
        }
    }

    /**
     * The constructor runs on the creating (main) thread and shows the loading dialog. run()
     * reloads the quota off the main thread, then hides the dialog on the main thread.
     */
    final class RefreshThread extends Thread {

        public RefreshThread() {
            loadingView.show();
        }

        @Override
        public void run() {
            // The return value is ignored. Only the side effects matter here: the button label,
            // restoreInfo and configMap.
            refreshRestoreCount();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.hide();
                }
            });
        }
    }
}
