/*
 * Shows the photo passed in as "path", offers motion effects two to a page, and makes a motion
 * video from the photo with the chosen effect. onCreate sets up the views and starts
 * LoadListThread, which parses the PHOTO_MOTION_TYPE system parameter into motionItems and posts
 * message 2 (success) or 3 (failure) to MotionHandler. On success MotionHandler builds
 * MotionAdapter and the page dots. The generate button starts GenerateThread, which checks
 * membership, reuses a cached result or asks CloudApi for a new one, and posts 0 or 1; on 0
 * MotionResultActivity opens with request code 0. Closing the screen always returns RESULT_OK with
 * the scan state and three flags in the launching intent.
 */
package com.obvetro.scanner.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.Gif;
import com.obvetro.scanner.model.MotionItem;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileDownloader;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.HashUtil;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.GuideDialog;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.PageRecyclerViewH;
import com.obvetro.scanner.widget.ProgressDialog;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.gif.GifDrawable;
import com.obvetro.scanner.widget.gif.GifImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shown by LoadListThread's constructor and hidden by MotionHandler once message 2 or 3
     * arrives.
     */
    private LoadingDialog loadingView;
    /**
     * Shown by GenerateThread's constructor and dismissed on messages 0, 1 and 3, or on the
     * membership redirect.
     */
    private ProgressDialog progressDialog;
    /**
     * Receives the numeric result codes posted by the worker threads, so all view work after a
     * background step runs on the main thread.
     */
    private MotionHandler handler;


    @Override
    public void onClick(View view) {
        // Click handling for the back, history, generate and restore views; each is wired to this
        // listener in onCreate.
        switch (view.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_finish:
                // Opens the history screen with the enter and exit animations turned off by the
                // zero transition.
                startActivity(new Intent(this, GifHistoryActivity.class));
                overridePendingTransition(0, 0);
                break;
            case R.id.tv_generate:
                // A new thread starts on each tap; its constructor shows the progress dialog at
                // once on this thread.
                new GenerateThread(filePath).start();
                break;
            case R.id.tv_restore:
                GuideDialog guide=new GuideDialog(MotionActivity.this,GuideDialog.SceneType.RESTORE);
                guide.show();
                // The listener is set after show(), so it only takes effect for callbacks that
                // fire after this line, such as the dialog being closed.
                guide.listener = new GuideDialog.GuideListener() {
                    @Override
                    public void onAction() {
                    }

                    @Override
                    public void onClose() {
                        // Closing the guide marks the jump to the restore page and asks the caller
                        // to finish too, then returns those flags through onBackPressed.
                        jumpedToRestore=true;
                        shouldFinish=true;
                        onBackPressed();
                    }
                };
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Reuses the launching intent as result data, so any extras it was started with go back to
        // the caller as well.
        Intent intent = getIntent();
        // The scan state is read from "EXTRA_SCANPROCESS" in onCreate but returned under the key
        // "scanProcess".
        intent.putExtra("scanProcess", scanProcess);
        intent.putExtra("shouldFinish", shouldFinish);
        intent.putExtra("handleOver", handleOver);
        intent.putExtra("jumpedToRestore", jumpedToRestore);
        // The result is RESULT_OK on every exit, including a plain back press; the caller has to
        // read the boolean extras to tell the cases apart.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Holds the activity only through a weak reference, so pending messages do not keep a closed
     * screen in memory. Codes: 0 video made, 1 video failed, 2 list loaded, 3 list failed.
     */
    public static final class MotionHandler extends Handler {
        private WeakReference<MotionActivity> activityRef;

        private MotionHandler(MotionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            MotionActivity activity = activityRef.get();
            // Drops the message when CompatUtil.isActivityDestroyed reports the activity as gone,
            // so no dialog or view is touched after the screen has closed.
            if (CompatUtil.isActivityDestroyed(activity)) return;

            switch (message.what) {
                case 0://生成gif成功
                    activity.progressDialog.dismiss();
                    // The path of the generated or cached video, set by GenerateThread;
                    // MotionResultActivity gets it as "path" and its result comes back in
                    // onActivityResult under code 0.
                    String path = (String) message.obj;
                    Intent intent = new Intent(activity, MotionResultActivity.class);
                    intent.putExtra("path", path);
                    activity.startActivityForResult(intent, 0);
                    activity.overridePendingTransition(0, 0);
                    break;
                case 1://生成gif失败
                case 3://初始化负载列表失败
                    // Both dialogs are closed because code 1 comes from generating and code 3 from
                    // loading the list, and only one of them is showing.
                    activity.progressDialog.dismiss();
                    activity.loadingView.hide();
                    String errMsg = (String) message.obj;
                    // An exception with no message gives an empty or null obj, so a fixed fallback
                    // text is shown instead.
                    if (TextUtils.isEmpty(errMsg)) {
                        errMsg = "未知异常";
                    }
                    WarningDialog warningDialog = new WarningDialog(activity, "", errMsg, activity.getString(R.string.warning_i_know), "");
                    warningDialog.show();
                    break;
                case 2://初始化负载列表成功
                    // The adapter is created only here, after LoadListThread has filled
                    // motionItems; until then adapter stays null and GenerateThread fails early.
                    activity.adapter = activity.new MotionAdapter();
                    activity.pageRecycler.setAdapter(activity.adapter);
                    int pageCount = activity.adapter.getItemCount();
                    // One dot per page of two items; with one page or none the dot row is hidden.
                    // With 5 items getItemCount gives 3, so three dots are added.
                    if (pageCount <= 1) activity.dotsLayout.setVisibility(View.GONE);
                    else {
                        activity.dotsLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < pageCount; i++) {
                            int dotNormalColor = 0xFFAAAAAA;
                            int dotSelectColor = 0xFF444444;
                            // Each dot gets its own drawable; the light grey shows normally and
                            // the dark grey when the view is selected.
                            StateListDrawable drawable = DrawableUtil.createStateColorDrawable(dotNormalColor, dotSelectColor, android.R.attr.state_selected);
                            ImageView dotImageView = new ImageView(activity);
                            CompatUtil.setViewBackground(dotImageView, drawable);
                            activity.dotsLayout.addView(dotImageView);

                            // The layout params exist only after addView, so the 6dp size and 10dp
                            // gap are set after the dot is added; the first dot has no left
                            // margin.
                            LinearLayout.LayoutParams dotParams = (LinearLayout.LayoutParams) dotImageView.getLayoutParams();
                            dotParams.width = DeviceUtils.dpToPx(6f);
                            dotParams.height = dotParams.width;
                            if (i != 0) {
                                dotParams.leftMargin = DeviceUtils.dpToPx(10f);
                            } else {
                                dotParams.leftMargin = 0;
                            }
                        }
                        View dotView = activity.dotsLayout.getChildAt(0);
                        // Page 0 starts selected, matching lastPosition = 0 in the page listener.
                        dotView.setSelected(true);
                    }
                    activity.loadingView.hide();
                    break;
                default:
                    break;
            }
        }
    }

    private ScanProcess scanProcess;
    private List<MotionItem> motionItems = new ArrayList<>();
    /**
     * Set once MotionResultActivity has returned under request code 0, whatever its result code.
     */
    private boolean handleOver = false;//动态照片是否处理过

    /**
     * Returned to the caller to ask it to close as well; only the restore guide sets it.
     */
    private boolean shouldFinish = false;
    private boolean jumpedToRestore = false;//是否跳转到修复页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion);
        handler = new MotionHandler(this);
        loadingView = new LoadingDialog(this, true, true);
        progressDialog = new ProgressDialog(this, getString(R.string.progress_hint_making), false);

        Intent intent = getIntent();
        // Kept only to be passed back in onBackPressed.
        scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
        filePath = intent.getStringExtra("path");

        final RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        int statusBarColor = ThemeColors.getThemeColor();
        boolean canChangeStatusBarMode = DeviceUtils.setStatusBarColor(this, statusBarColor);
        ViewGroup.LayoutParams titleParams = titleLayout.getLayoutParams();
        // The title bar is 35dp when setStatusBarColor reports that the status bar color could be
        // set, and 50dp otherwise.
        if (canChangeStatusBarMode) {
            titleParams.height = DeviceUtils.dpToPx(35);
        } else {
            titleParams.height = DeviceUtils.dpToPx(50);
        }
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        LinearLayout llBack= (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        AppUtils2.applyToolbarStyle(titleLayout,tvTitle, ivBack);

        ImageView imageView= (ImageView) findViewById(R.id.iv_finish);
        int normalColor=0xFFFFFFFF;
        int pressColor=0x00FFFFFF;
        // The same icon is used for both states; only the colors differ between normal and
        // pressed.
        StateListDrawable drawable1= DrawableUtil.createStateDrawable(normalColor,pressColor,R.drawable.motion_history,R.drawable.motion_history,
                android.R.attr.state_pressed);
        imageView.setImageDrawable(drawable1);
        LinearLayout llFinish=(LinearLayout) findViewById(R.id.ll_finish);
        llFinish.setOnClickListener(this);

        generateButton= (TextView) findViewById(R.id.tv_generate);
        int btnNormalColor=CompatUtil.getColor2(R.color.themeSub);
        // When pressed, the button fills with the theme color at half alpha; the 30dp radius
        // rounds the ends.
        int btnPressColor= ThemeColors.withAlpha(btnNormalColor,0.5f);
        int btnRadius=DeviceUtils.dpToPx(30f);
        StateListDrawable drawable= DrawableUtil.createRoundRectStateDrawable(btnNormalColor, btnPressColor, new float[]{btnRadius},
                android.R.attr.state_pressed);
        CompatUtil.setViewBackground(generateButton, drawable);
        int textNormalColor=0xEEFFFFFF;
        int textPressColor=0x22000000;
        ColorStateList textColors= DrawableUtil.createStateColorList(textNormalColor, textPressColor,
                android.R.attr.state_pressed);
        generateButton.setTextColor(textColors);
        generateButton.setOnClickListener(this);

        TextView tvRestore= (TextView) findViewById(R.id.tv_restore);
        int textNormalColor2 = statusBarColor;
        int textPressColor2 = ThemeColors.withAlpha(statusBarColor, 0.5f);
        // The restore link uses the status bar theme color, at half alpha when pressed.
        ColorStateList textColors2 = DrawableUtil.createStateColorList(textNormalColor2, textPressColor2, android.R.attr.state_pressed);
        tvRestore.setTextColor(textColors2);
        tvRestore.setOnClickListener(this);


        pageRecycler = (PageRecyclerViewH) findViewById(R.id.pageRecyclerViewH);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageRecycler.setLayoutManager(layoutManager);
        // Moves the selected dot as pages change. The listener reads dotsLayout only when it is
        // called, so assigning the field a few lines later is enough.
        pageRecycler.setCustomListener(new PageRecyclerViewH.CustomListener() {
            private int lastPosition = 0;

            @Override
            public void onPageChange(int position) {
                // Both indexes are bounds-checked because the dot row is empty until message 2
                // arrives and stays empty when there is only one page.
                if (lastPosition >= 0 && lastPosition < dotsLayout.getChildCount()) {
                    View dotView = dotsLayout.getChildAt(lastPosition);
                    dotView.setSelected(false);
                }
                if (position < dotsLayout.getChildCount()) {
                    View dotView = dotsLayout.getChildAt(position);
                    dotView.setSelected(true);
                }
                lastPosition = position;
            }

            @Override
            public void onLoadMore(boolean b) {
            }
        });
        dotsLayout= (LinearLayout) findViewById(R.id.ll_dots);

        View roundCornerView = findViewById(R.id.v_edge);
        Drawable roundCornerDrawable = DrawableUtil.createRoundRectDrawable(0xFFFFFFFF, 0, DeviceUtils.dpToPx(6f));
        CompatUtil.setViewBackground(roundCornerView, roundCornerDrawable);

        previewImage = (ImageView) findViewById(R.id.iv_pic);
        final RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.rl_pic);
        final RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();

        // The preview box width is the screen width less the image's side margins; its height is
        // known only after layout, below.
        imageWidth = DeviceUtils.getScreenWidth() - previewParams.leftMargin - previewParams.rightMargin;
        // Runs on every layout pass, but reloads the preview only when the available height
        // changes; the first pass changes it from 0.
        pageRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newImageHeight = previewLayout.getHeight() - previewParams.topMargin - previewParams.bottomMargin;
                if (imageHeight != newImageHeight) {
                    imageHeight = newImageHeight;

                    // Loads the photo scaled to the box, then fits it inside it. Example with a
                    // box of 1000x800 (ratio 1.25): a 400x200 bitmap (ratio 2) is limited by
                    // width, so newWidth = 1000; a 300x400 bitmap (ratio 0.75) is limited by
                    // height, so newWidth = 0.75*800 = 600.
                    previewBitmap = DrawableUtil.loadScaledBitmap(filePath, imageWidth, imageHeight);
                    if (previewBitmap == null) return;
                    float scaleRatio = 1.0f * previewBitmap.getWidth() / previewBitmap.getHeight();
                    int newWidth;
                    if (scaleRatio > 1.0f * imageWidth / imageHeight) {
                        newWidth = imageWidth;
                    } else {
                        newWidth = (int) (scaleRatio * imageHeight);
                    }
                    if (previewBitmap != null && newWidth != previewBitmap.getWidth()) {
                        previewBitmap = DrawableUtil.scaleBitmapToWidth(previewBitmap, newWidth);
                    }
                    if (previewBitmap != null) {
                        previewImage.setImageBitmap(previewBitmap);
                        RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams) previewImage
                                .getLayoutParams();
                        // The view is sized to the scaled bitmap, so the preview takes the photo's
                        // proportions rather than the full box.
                        previewParams.width = previewBitmap.getWidth();
                        previewParams.height = previewBitmap.getHeight();
                        previewImage.setLayoutParams(previewParams);
                        previewImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Loading the effect list starts right after the views are set up; its constructor shows
        // the loading dialog on this thread.
        new LoadListThread().start();
    }

    /**
     * Pages the effects two per page: page p shows items 2p and 2p+1. selectedIndex holds the
     * effect's index in motionItems, not the page.
     */
    final class MotionAdapter extends RecyclerView.Adapter {//适配器
        int selectedIndex = 0;
        private int itemSize;

        public MotionAdapter() {
            // Each GIF cell is 2.5/8 of the screen width; for a 1080px-wide screen that is
            // 1080/8*2.5 = 337.5, truncated to 337.
            itemSize = (int) (DeviceUtils.getScreenWidth() / 8f * 2.5f);
        }

        @Override
        public final int getItemCount() {
            // Rounds size/2 up: 5 items give 2 + 1 = 3 pages, 4 give 2, and none give 0.
            int page = motionItems.size() / 2;
            if (motionItems.size() % 2 != 0) page += 1;
            return page;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_motion, viewGroup, false);
            MotionViewHolder viewHolder = new MotionViewHolder(view);

            int selectorNormalColor = 0x00EEC506;
            int selectorPressColor = 0xFFEEC506;
            int r = DeviceUtils.dpToPx(4f);
            // Both cells get their own copy of the border drawable; it is transparent until its
            // cell is selected and then shows as a 2dp border with 4dp corners.
            StateListDrawable selectorDrawable = DrawableUtil.createRoundRectStateDrawable(selectorNormalColor, selectorPressColor, r, DeviceUtils.dpToPx(2));
            CompatUtil.setViewBackground(viewHolder.selector1, selectorDrawable);

            StateListDrawable selectorDrawable2 = DrawableUtil.createRoundRectStateDrawable(selectorNormalColor, selectorPressColor, r, DeviceUtils.dpToPx(2));
            CompatUtil.setViewBackground(viewHolder.selector2, selectorDrawable2);

            RelativeLayout.LayoutParams gifViewParams = (RelativeLayout.LayoutParams) viewHolder.gifView1.getLayoutParams();
            gifViewParams.width = itemSize;
            gifViewParams.height = itemSize;
            gifViewParams = (RelativeLayout.LayoutParams) viewHolder.gifView2.getLayoutParams();
            gifViewParams.width = itemSize;
            gifViewParams.height = itemSize;

            return viewHolder;
        }
        //绑定资源数据
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MotionViewHolder motionViewHolder = (MotionViewHolder) viewHolder;
            // Example: page 2 with 5 items gives first = 4 and second = 5; since 5 is not below 5,
            // the second cell is made invisible (it keeps its space) and the loop runs only for
            // index 4.
            int first = position * 2;
            int second = first + 1;
            motionViewHolder.itemLayout2.setVisibility(second < motionItems.size() ? View.VISIBLE : View.INVISIBLE);

            for (int i = first; i <= second && i < motionItems.size(); i++) {
                MotionItem item = motionItems.get(i);
                if (i == first) {
                    motionViewHolder.title1.setText(item.getTitle());
                } else {
                    motionViewHolder.title2.setText(item.getTitle());
                }

                // The thread is stored as the view's tag so the download callback can check that
                // the view still shows the same URL once a recycled holder has been bound to
                // another page.
                GifImageView gifView = i == first ? motionViewHolder.gifView1 : motionViewHolder.gifView2;
                GifLoadThread loadThread = new GifLoadThread(item.gifUrl, gifView);
                gifView.setTag(loadThread);
                loadThread.start();

                RelativeLayout itemLayout = i == first ? motionViewHolder.itemLayout1 : motionViewHolder.itemLayout2;
                View selector = i == first ? motionViewHolder.selector1 : motionViewHolder.selector2;
                RelativeLayout roundCorner = i == first ? motionViewHolder.roundCorner1 : motionViewHolder.roundCorner2;
                // The selected effect is drawn at full size and the others at 90%, matching the
                // states the click animation and the deselect step leave behind.
                if (selectedIndex == i) {
                    itemLayout.setSelected(true);
                    roundCorner.setScaleX(1);
                    roundCorner.setScaleY(1);
                    selector.setScaleX(1);
                    selector.setScaleY(1);
                } else {
                    itemLayout.setSelected(false);
                    roundCorner.setScaleX(0.9f);
                    roundCorner.setScaleY(0.9f);
                    selector.setScaleX(0.9f);
                    selector.setScaleY(0.9f);
                }

                // A new listener is set on every bind. It finds the holder through the view's
                // parent page instead of using the bound position, so a tap after recycling still
                // maps to the page the view shows now.
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int lastSelectedIndex = selectedIndex;
                        View rootView = AppUtils2.findParentLayout(v);
                        if (rootView != null) {
                            int adapterIndex = pageRecycler.getChildAdapterPosition(rootView);
                            if (adapterIndex >= 0) {
                                final MotionViewHolder mVHolder = (MotionViewHolder) pageRecycler
                                        .findViewHolderForAdapterPosition(adapterIndex);
                                if (mVHolder != null) {
                                    final RelativeLayout layoutTmp = v == mVHolder.itemLayout1 ? mVHolder.itemLayout1 : mVHolder.itemLayout2;
                                    final RelativeLayout roundCorner = v == mVHolder.itemLayout1 ? mVHolder.roundCorner1 : mVHolder.roundCorner2;
                                    final View selector = v == mVHolder.itemLayout1 ? mVHolder.selector1 : mVHolder.selector2;
                                    layoutTmp.setSelected(true);

                                    // Grows the tapped cell from 90% to full size over 80ms;
                                    // tapping the item that is already selected plays the
                                    // animation again but changes nothing else.
                                    ValueAnimator animator = ValueAnimator.ofFloat(0.9f, 1f);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            float scaleX = (Float) animation.getAnimatedValue();
                                            roundCorner.setScaleX(scaleX);
                                            roundCorner.setScaleY(scaleX);

                                            selector.setScaleX(scaleX);
                                            selector.setScaleY(scaleX);
                                        }
                                    });
                                    animator.setDuration(80);
                                    animator.start();
                                    // Example: tapping the second cell on page 1 gives 1*2 + 1 =
                                    // 3.
                                    selectedIndex = adapterIndex * 2 + (v == mVHolder.itemLayout1 ? 0 : 1);

                                    // The previous item's page is its index divided by 2; it is
                                    // shrunk only if that page still has a holder, and a page that
                                    // has scrolled away gets the right scale from onBindViewHolder
                                    // when it is bound again.
                                    int lastRecyclerPosition = lastSelectedIndex / 2;
                                    if (lastSelectedIndex != selectedIndex) {
                                        MotionViewHolder lastHolder = (MotionViewHolder) pageRecycler.findViewHolderForAdapterPosition(lastRecyclerPosition);
                                        if (lastHolder != null) {
                                            RelativeLayout lastItemLayout = (lastSelectedIndex % 2) == 0 ? lastHolder.itemLayout1 : lastHolder.itemLayout2;
                                            View lastSelector = (lastSelectedIndex % 2) == 0 ? lastHolder.selector1 : lastHolder.selector2;
                                            RelativeLayout lastRoundCorner = (lastSelectedIndex % 2) == 0 ? lastHolder.roundCorner1 : lastHolder.roundCorner2;
                                            lastRoundCorner.setScaleX(0.9f);
                                            lastRoundCorner.setScaleY(0.9f);
                                            lastSelector.setScaleX(0.9f);
                                            lastSelector.setScaleY(0.9f);
                                            lastItemLayout.setSelected(false);
                                        }
                                    }

                                }
                            }
                        }
                    }
                });
            }


        }


        /**
         * Keeps the paired views of the two cells in one page; a suffix of 1 marks the left cell
         * and 2 the right.
         */
        final class MotionViewHolder extends RecyclerView.ViewHolder {
            private TextView title1;
            private TextView title2;
            private GifImageView gifView1;
            private GifImageView gifView2;
            View selector1;
            View selector2;
            RelativeLayout itemLayout1;
            RelativeLayout itemLayout2;
            RelativeLayout roundCorner1;
            RelativeLayout roundCorner2;

            private MotionViewHolder(View itemView) {
                super(itemView);
                gifView1 = (GifImageView) itemView.findViewById(R.id.giftView1);
                title1 = (TextView) itemView.findViewById(R.id.tv_title1);
                selector1=itemView.findViewById(R.id.v_selector1);

                gifView2 = (GifImageView) itemView.findViewById(R.id.giftView2);
                title2 = (TextView) itemView.findViewById(R.id.tv_title2);
                selector2=itemView.findViewById(R.id.v_selector2);

                itemLayout1 = (RelativeLayout) itemView.findViewById(R.id.rl_one);
                itemLayout2 = (RelativeLayout) itemView.findViewById(R.id.rl_two);
                roundCorner1 = (RelativeLayout) itemView.findViewById(R.id.rlRoundCornerOne);
                roundCorner2 = (RelativeLayout) itemView.findViewById(R.id.rlRoundCornerTwo);
            }
        }
    }

    private MotionAdapter adapter;
    private ImageView previewImage;
    private String filePath;
    private TextView generateButton;
    private LinearLayout dotsLayout;
    private Bitmap previewBitmap;
    private int imageWidth, imageHeight;


    /**
     * Works out the video for the photo and the selected effect on a worker thread; the
     * constructor runs on the caller's thread, so the progress dialog shows before run() starts.
     */
    final class GenerateThread extends Thread {
        private String sourcePath;

        public GenerateThread(String sourcePath) {
            this.sourcePath = sourcePath;
            progressDialog.show();
        }

        @Override
        public void run() {
            ArrayList<String> errMsg = new ArrayList<>();
            UserProfile profile = CloudApi.getInstance().loadAccount(errMsg, false);
            // A member is an account that loaded and has a non-empty VIP expiry date; a failed
            // load counts as not a member.
            boolean isPro = profile != null && !TextUtils.isEmpty(profile.getValidVipExpireDate());
            if (!isPro) {
                // Non-members get the membership screen tagged with this entry point and the
                // motion feature, and no message is posted to the handler.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Intent intent = new Intent(MotionActivity.this, MemberActivity.class);
                        intent.putExtra("EXTRA_STR_SOURCE", MemberActivity.MemberEntrySource.MotionActivity.name());
                        intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.PHOTO_MOTION.name());
                        startActivity(intent);

                    }
                });
                return;
            }
            Message message = handler.obtainMessage();
            try {
                // The adapter exists only after the list loaded (message 2), so this also stops
                // generation before motionItems holds anything.
                if (adapter == null) throw new AppException("初始化失败");

                // The record of earlier results is the list file "gifs" in the "gif" cache
                // directory; a missing or unreadable record counts as an empty list.
                File indexDir = new File(FileUtil.getCacheDir("gif"), "gifs");
                List<Gif> gifList = (List<Gif>) FileUtil.readList(indexDir);
                if (gifList == null) gifList = new ArrayList<Gif>();

                MotionItem currentItem = motionItems.get(adapter.selectedIndex);
                String resultVideoPath = "";
                // Reuses a stored video when an entry has the same source path and the same effect
                // type; entries with no path are skipped.
                for (int i = 0; i < gifList.size(); i++) {
                    Gif gif = gifList.get(i);
                    if (gif == null || gif.getPath() == null) continue;
                    if (gif.getPath().equals(sourcePath) && gif.getType() == currentItem.type) {
                        resultVideoPath = gif.getVideoPath();
                        break;
                    }
                }

                if (TextUtils.isEmpty(resultVideoPath)) {//没有生成过
                    CloudApi cloudApi = CloudApi.getInstance();
                    // Only this branch calls the cloud; the new entry goes to the front of the
                    // list, so the record stays newest first, and the whole list is written back.
                    String videoPath = cloudApi.generateMotionVideo(sourcePath, currentItem.type);
                    Gif gif = new Gif();
                    gif.init(currentItem.type, sourcePath, videoPath, currentItem.getTitle());
                    gifList.add(0, gif);

                    FileUtil.writeList(gifList, indexDir);
                    resultVideoPath = videoPath;
                }

                message.what = 0;
                message.obj = resultVideoPath;

            } catch (Exception e) {
                e.printStackTrace();
                message.what = 1;
                message.obj = e.getMessage();
            }
            handler.sendMessage(message);
        }
    }

    /**
     * 翻页视图
     */
    PageRecyclerViewH pageRecycler;

    /**
     * gif图加载线程,阻塞后台获取gif图本地路径
     */
    final class GifLoadThread extends Thread {

        private String sourceUrl;
        private GifImageView imageView;
        private String cachePath;

        /**
         * The cache file name is the hash of the URL plus ".gif", so the same URL always maps to
         * the same file in the "gif" cache directory.
         */
        public GifLoadThread(String sourceUrl, GifImageView imageView) {
            this.sourceUrl = sourceUrl;
            this.imageView = imageView;

            String fileName = HashUtil.hashText(sourceUrl) + ".gif";
            File file = new File(FileUtil.getCacheDir("gif"), fileName);
            cachePath = file.getAbsolutePath();
        }

        @Override
        public final void run() {
            // The thread only starts the download; the callbacks may run on another thread, which
            // is why the drawable is set through runOnUiThread.
            FileDownloader.getInstance().downloadOrUseCache(sourceUrl, cachePath, new FileDownloader.DownloadCallback() {
                @Override
                public void onSuccess(final String path, String url) {
                    GifLoadThread loadThread = (GifLoadThread) imageView.getTag();
                    // Shows the GIF only if the view's current tag is a loader for the URL that
                    // finished, so a late result for a recycled view is dropped.
                    if (loadThread != null && loadThread.sourceUrl.equals(url)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    File file = new File(path);
                                    GifDrawable gifDrawable = new GifDrawable(file);
                                    imageView.setImageDrawable(gifDrawable);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A file that cannot be read as a GIF is logged and leaves the
                                    // view as it was.
                                    AppLogger.logException(AppLogger.errorTag, "", e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String errMsg) {

                }
            });

        }
    }

    /**
     * 加载索引使用
     */
    final class LoadListThread extends Thread {
        /**
         * Runs on the main thread from onCreate, so the loading dialog shows before the request
         * starts.
         */
        public LoadListThread() {
            loadingView.show();
        }

        @Override
        public final void run() {
            Message message = handler.obtainMessage();
            try {
                List<String> errMsg = new ArrayList<String>();
                // loadSysParams reports problems by appending to errMsg; the first entry becomes
                // the error shown by message 3.
                HashMap<String, String> sysParams = CloudApi.getInstance().loadSysParams(errMsg, false);
                if (errMsg.size() > 0) {
                    throw new AppException(errMsg.get(0));
                }
                String key = "PHOTO_MOTION_TYPE";
                String values = sysParams.get(key);
                JSONArray jsonArray;
                try {
                    // The parameter holds a JSON array of effects; a value that is not valid JSON
                    // is reported as a parse error.
                    jsonArray = new JSONArray(values);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new AppException("解析异常");
                }
                // An empty array is treated as a failure, so the adapter is never built with zero
                // items.
                if (jsonArray.length() <= 0) throw new AppException("无数据");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element gives the GIF URL, the numeric type sent to
                    // generateMotionVideo, and titles in three languages under "title"; a missing
                    // title object leaves the titles unset.
                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    MotionItem item = new MotionItem();
                    item.gifUrl = TextUtil.optStringOrEmpty(jsonObject, "gifUrl");
                    item.type = jsonObject.optInt("type");
                    JSONObject titleObject = jsonObject.optJSONObject("title");
                    if (titleObject != null) {
                        item.zhCnTitle = TextUtil.optStringOrEmpty(titleObject, "zh_CN");
                        item.zhHantTitle = TextUtil.optStringOrEmpty(titleObject, "zh_Hant");
                        item.enTitle = TextUtil.optStringOrEmpty(titleObject, "en");
                    }

                    // Items are added on this worker thread; the adapter reads the list only after
                    // message 2 reaches the main thread.
                    motionItems.add(item);
                }
                message.what = 2;
            } catch (Exception e) {
                e.printStackTrace();
                message.what = 3;
                message.obj = e.getMessage();
            }
            handler.sendMessage(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 0 is MotionResultActivity; returning from it always marks the photo as
            // handled, and RESULT_OK also closes this screen, passing the state back.
            case 0:
                handleOver = true;
                if (resultCode == RESULT_OK) {
                    onBackPressed();
                }
                break;
            case 1:
                // Request 1 is the return from the permission settings screen, handed to
                // PermissionHelper.
                PermissionHelper.onSettingsResult(this, requestCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request 1 is also the code for runtime permission requests, whose results go to
            // PermissionHelper.
            case 1:
                // 权限请求回调
                PermissionHelper.onPermissionsResult(this, requestCode, permissions);
                break;
            default:
                break;
        }
    }
}
