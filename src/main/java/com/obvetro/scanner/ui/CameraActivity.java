/*
 * Runs the scanner's camera screen: it previews the camera, finds a document's four corners in
 * live frames and draws them on an overlay, and turns each capture or gallery import into a
 * ScanProcess record held in picList and shown in a horizontal thumbnail strip. The slider
 * position, 0 to 9, is the mode. The mode decides whether a new image is processed here (corner
 * detection, perspective warp, optional filter), stored and handed to HandleService, or passed to
 * an edge, crop or recognition screen whose result onActivityResult adds. Capture, import and
 * frame detection all run under the cutMask monitor, on the single-thread executor or on a
 * TakePicTask thread, and they send list changes to the main thread through runOnUiThread and
 * MainHandler messages. surfaceCreated opens the camera and posts a delayed start,
 * surfaceDestroyed posts a delayed stop that a quick recreation cancels, and the first startCamera
 * creates the picture callback the shutter relies on.
 */
package com.obvetro.scanner.ui;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lowagie.text.PageSize;
import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.CardResult;
import com.obvetro.scanner.model.CategoryItem;
import com.obvetro.scanner.model.DocType;
import com.obvetro.scanner.model.Filter;
import com.obvetro.scanner.model.IdPhotoType;
import com.obvetro.scanner.model.ImageItem;
import com.obvetro.scanner.model.ObjectResult;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.CrashHandler;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.FocusHelper;
import com.obvetro.scanner.util.GuideDialog;
import com.obvetro.scanner.util.LinearLayoutManagerCustom;
import com.obvetro.scanner.util.OCVUtil;
import com.obvetro.scanner.util.PdfExporter;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.util.TtsManager;
import com.obvetro.scanner.util.UpdateManager;
import com.obvetro.scanner.util.ZipFolder;
import com.obvetro.scanner.widget.CompleteDialog;
import com.obvetro.scanner.widget.GuideDialog.SceneType;
import com.obvetro.scanner.widget.IVProgressBar;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.ProgressDialog;
import com.obvetro.scanner.widget.RemoveWatermarkDialog;
import com.obvetro.scanner.widget.ShareDialog2;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.cutmask.CutMask;
import com.obvetro.scanner.widget.cutmask.CutMaskListener;
import com.obvetro.scanner.widget.slider.PagerSlider;
import com.obvetro.scanner.widget.slider.Slider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Implements View.OnClickListener so the flash, cut, VIP, wo, preview, type-chip, gallery, more,
 * folder and delete views all route to the single onClick switch near the end of the class.
 */
@SuppressWarnings("all")
public class CameraActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Guide banner inflated into the slider in onCreate; it is hidden when the countdown driven by
     * MainHandler message 7 runs out or when its text is tapped.
     */
    View guideView;
    /**
     * Text view returned by guideHelper.bind; MainHandler rewrites it once a second with the
     * mode's button label followed by the seconds left.
     */
    private TextView guideText;
    /**
     * Adapter over picList; it must be notified on the main thread, which is why worker threads
     * post MainHandler messages instead of calling it directly.
     */
    PicAdapter picAdapter;
    /**
     * Created in onCreate on the main thread, so every message it receives is handled on the UI
     * thread; worker tasks use it to announce inserts, refreshes and scrolls of the strip.
     */
    private MainHandler mainHandler;
    RecyclerView picRecycler;
    private RelativeLayout parentLayout;
    /**
     * Container of the thumbnail strip; its colour follows the theme, and startCamera may give it
     * a negative top margin to pull it up when the screen is short.
     */
    private RelativeLayout picsLayout;
    /**
     * Button row (shutter, gallery, more) inflated unattached in onCreate; startCamera adds it
     * either to the placeholder or to parentLayout once it can measure the free height below the
     * preview.
     */
    private RelativeLayout recordLayout;
    private RelativeLayout titleLayout;
    /**
     * Single worker thread, so imports, live frame detection and the chained share and save steps
     * run one after another and never in parallel; onDestroy shuts it down.
     */
    private ExecutorService executor;
    /**
     * Receives folder changes, scans sent back from other screens, processing updates, theme
     * changes and refresh requests; registered in onCreate and unregistered in onDestroy.
     */
    private ActionReceiver receiver;
    /**
     * Shown only while picList is empty; each code path that changes the list recomputes its
     * visibility from the list size.
     */
    TextView emptyHint;
    /**
     * Set when the database held no scans at start-up; showFirstPicTip shows its popup once when
     * the first picture appears and then clears the flag.
     */
    private boolean showTipPending = false;
    private RelativeLayout bottomLayout;
    /**
     * Grid panel for choosing a card, receipt or object type on slider positions 7 to 9; created
     * lazily by setupCardPanel.
     */
    LinearLayout cardLayout;
    /**
     * Chip label naming the chosen type; the chip replaces the grid once a type is picked, and
     * tapping it brings the grid back.
     */
    TextView selectTypeText;
    /**
     * Id-photo size panel, visible only while the slider is at position 0.
     */
    private LinearLayout idPhotoLayout;
    LinearLayout selectTypeLayout;
    /**
     * Mode tabs; getSelectedPosition is read by the shutter, the gallery button and the worker
     * tasks to decide how a new image is handled.
     */
    private PagerSlider pagerSlider;

    private LoadingDialog progressDialog;
    /**
     * Broadcast carrying a ScanProcess in EXTRA_SCANPROCESS, which ActionReceiver appends to the
     * strip while rewriting the stored display order.
     */
    public static final String ACTION_INTO_CAMERA = CameraActivity.class.getName() + ".ACTION_INTO_CAMERA";
    /**
     * Broadcast that makes ActionReceiver reload the strip from the database through
     * MSG_REFRESH_MARK.
     */
    public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";


    static {
        // Loads the OpenCV Java bindings and the app's native library when the class is first
        // loaded, before onCreate or any worker builds a Mat or calls OCVUtil.
        try {
            System.loadLibrary("opencv_java4");
            System.loadLibrary("native-lib");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }
    }

    /**
     * Built once on the first surfaceCreated: a successful focus restarts the preview through
     * startCamera, and a failed one retries after three seconds while the camera still exists.
     */
    private Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Filled on the first startCamera and reused by later calls, so picture size, preview size,
     * preview format and frame rate are chosen only once per activity.
     */
    private Camera.Parameters cameraParams;
    /**
     * The three type adapters share cardRecycler and one GridSpacingDecoration; setupCardPanel
     * attaches the one that matches position 7, 8 or 9. Each keeps its own selectedIndex, and -1
     * there blocks capture and import for that mode.
     */
    private CardAdapter cardAdapter;
    private List<CategoryItem> cardTypes;
    private RecyclerView cardRecycler;
    private CardAdapter invoiceAdapter;
    private List<CategoryItem> invoiceTypes;
    private CardAdapter objectAdapter;
    private List<CategoryItem> objectTypes;
    /**
     * Last type picked in any of the three grids; capture and import open a recognition screen
     * only when its class matches the current mode.
     */
    CategoryItem selectedType;
    /**
     * Folder id given to each new ScanProcess and passed to the folder and jigsaw screens;
     * ActionReceiver updates it on ACTION_CHANGE_DIR_ID.
     */
    int dirId = 0;
    /**
     * Theme colour for the status bar, title, strip and thumbnail overlays; refreshed when
     * ACTION_SKIN_CHANGE arrives.
     */
    private int skinColor;
    private GuideDialog guideHelper;
    /**
     * Slider titles indexed by position, from the idphoto tab at 0 to the reg_what tab at 9; the
     * position numbers tested throughout this class refer to this order.
     */
    private ArrayList<String> tabTitles;
    private SurfaceHolder surfaceHolder;
    private Camera.PictureCallback pictureCallback;
    /**
     * Corners from the last frame in which four were found; the next detection animates the
     * overlay from these to the new ones.
     */
    private Object[] lastCorners;
    /**
     * Preview format read back from the camera parameters after NV21 or YV12 is requested;
     * PreviewProcessor picks its colour conversion from it.
     */
    private int previewFormat;
    /**
     * Picture and preview sizes chosen by chooseSizes; the preview size also fixes the byte layout
     * PreviewProcessor expects and the fitted size of the surface.
     */
    private int pictureWidth;
    private int pictureHeight;
    private int previewWidth;
    private int previewHeight;
    /**
     * Rotation passed to setDisplayOrientation and to the native corner finder; computed in
     * startCamera from the camera mounting and the display rotation.
     */
    private int displayOrientation;
    /**
     * Rotation of captured JPEGs, written into their EXIF orientation tag by TakePicTask; for a
     * front camera it is the value before the mirror correction applied to displayOrientation.
     */
    private int pictureOrientation;
    /**
     * Preview frame rate picked in startCamera; 0 means none was set.
     */
    private int previewFrameRate;

    /**
     * Builds the screen in one pass: registers ActionReceiver, loads stored scans into picList,
     * wires the surface callbacks that open and release the camera, restores the last mode from
     * preferences and sets up the slider, panels, guide banner and strip. The camera is not
     * started here; that waits for surfaceCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        skinColor = ThemeColors.getThemeColor();

        // Actions handled by ActionReceiver; the two plain string actions are matched there by the
        // same literal text.
        receiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FolderActivity.ACTION_CHANGE_DIR_ID);
        filter.addAction("ACTION_HAS_HANDLED");
        filter.addAction(HandleService.ACTION_CONBINE_OVER);
        filter.addAction("ACTION_SKIN_CHANGE");
        filter.addAction(ACTION_INTO_CAMERA);
        filter.addAction(ACTION_REFRESH);
        // From API 33 a receiver registered at runtime must state whether other apps may reach it,
        // and RECEIVER_NOT_EXPORTED limits it to this app. Registration is on the application
        // context, and onDestroy unregisters from that same context.
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(receiver, filter);
        }

        // Must exist before the surface callback below can fire, since surfaceCreated and
        // surfaceDestroyed post camera start and stop messages to it.
        mainHandler = new MainHandler(this);

        focusHelper = new FocusHelper();
        // Spacer sized to the status bar height from KitKat on and to zero on older releases;
        // skipped when the layout has no such view.
        View adjustView = this.findViewById(R.id.v_adjust);
        if (adjustView != null) {
            ViewGroup.LayoutParams layoutParams = adjustView.getLayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                layoutParams.height = DeviceUtils.getStatusBarHeight(CameraActivity.this);
            } else {
                layoutParams.height = 0;
            }
        }

        progressDialog = new LoadingDialog(this, true, true);
        loadingDialog = new ProgressDialog(this, "", true);


        // 相机里面显示图片信息
        ScanDatabase scanDb = new ScanDatabase(this);
        // Seeds picList from every stored scan; a null query result keeps the empty list, and an
        // empty start sets showTipPending so the first new picture brings up the hint popup.
        scanDb.open();
        List<ScanProcess> list = scanDb.queryAll();
        if (list != null) {
            picList = list;
        }
        if (picList.size() <= 0) {
            showTipPending = true;
        }
        scanDb.close();


        cameraHelper = new UpdateManager(this);
        // One worker thread shared by imports, live detection and the share and save chains, so
        // these never overlap.
        executor = Executors.newSingleThreadExecutor();


        parentLayout = (RelativeLayout) this.findViewById(R.id.rl_parent);

        titleLayout = (RelativeLayout) this.findViewById(R.id.rl_title);
        // setStatusBarColor reports whether the colour could be applied; the title bar is 40dp
        // high when it was and 50dp when not, and startCamera later subtracts this height from the
        // space below the preview.
        boolean set = DeviceUtils.setStatusBarColor(this, skinColor);
        titleLayoutParams = titleLayout.getLayoutParams();
        if (set) {
            titleLayoutParams.height = DeviceUtils.dpToPx(40);
        } else {
            titleLayoutParams.height = DeviceUtils.dpToPx(50);
        }
        TextView tv = (TextView) this.findViewById(R.id.tv_title);
        AppUtils2.applyToolbarStyle(titleLayout, tv, null);

        // Overlay that draws the detected document corners over the preview; its visibility
        // switches detection on and off, and the object also serves as the monitor that serialises
        // capture, import and frame processing.
        cutMask = (CutMask) findViewById(R.id.cutMask);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // Camera lifetime follows the surface: creation opens the camera and posts a start,
        // destruction posts a stop 200 ms later.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Cancels a stop still pending from a surfaceDestroyed less than 200 ms ago, so a
                // quickly recreated surface keeps the camera already open instead of having it
                // released.
                mainHandler.removeMessages(6);
                try {
                    // Opens camera 0 only when none is held; after the stop message has released
                    // it, camera is null again and a new one is opened here.
                    if (camera == null) {
                        camera = Camera.open(cameraId);
                        if (autoFocusCallback == null) {
                            autoFocusCallback = new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera focusedCamera) {
                                    // On success startCamera reapplies the stored parameters and
                                    // restarts the preview, and cancelAutoFocus then resets the
                                    // focus cycle.
                                    if (success) {
                                        startCamera();
                                        CameraActivity.this.camera.cancelAutoFocus();
                                    } else {
                                        // On failure a retry is scheduled in three seconds; the
                                        // check inside skips it if the camera was released or the
                                        // callback dropped in the meantime.
                                        CameraActivity.this.camera.cancelAutoFocus();
                                        cutMask.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (CameraActivity.this.camera != null && CameraActivity.this.autoFocusCallback != null) {
                                                    try {
                                                        CameraActivity.this.camera.autoFocus(autoFocusCallback);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }, 3000);
                                    }
                                }
                            };
                        }
                    }
                    // startCamera runs 200 ms later on the main thread through MSG_CAMERA_START,
                    // also when the camera was kept open, so the preview is attached to the new
                    // surface.
                    mainHandler.sendEmptyMessageDelayed(5, 200);
                } catch (Exception e) {
                    // Opening failed, for example without camera permission: the toast shows the
                    // exception message, a crash report is saved and the screen is left.
                    ToastUtils.showToast(getString(R.string.customtoast_camera_permission_may_not_open, e.getMessage()));
                    CrashHandler.getInstance();
                    CrashHandler.getInstance();
                    CrashHandler.saveCrashLog(CrashHandler.buildCrashReport(CameraActivity.this, e));
                    onBackPressed();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                try {
                    if (camera != null) {

                        // Each size change schedules one autofocus three seconds later; the run
                        // checks again that the camera and callback still exist.
                        cutMask.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (autoFocusCallback != null && camera != null) {
                                    try {
                                        camera.autoFocus(autoFocusCallback);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 3000);
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(getString(R.string.customtoast_camera_permission_may_not_open, e.getMessage()));
                    onBackPressed();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Release is delayed 200 ms through MSG_CAMERA_STOP so that a surfaceCreated
                // arriving within that window can cancel it.
                mainHandler.sendEmptyMessageDelayed(6, 200);
            }
        });

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_flash);
        relativeLayout.setOnClickListener(this);
        flashIcon = (ImageView) findViewById(R.id.iv_flash);
        // Two-state icon keyed on the selected state; onClick flips that state together with
        // flashMode.
        StateListDrawable stateListDrawable = DrawableUtil.tintedStateDrawable(Color.WHITE, Color.WHITE, R.drawable.camera_flash_off, R.drawable.camera_flash_auto, android.R.attr.state_selected);
        flashIcon.setImageDrawable(stateListDrawable);

        RelativeLayout rl = (RelativeLayout) findViewById(com.obvetro.scanner.R.id.rl_cut);
        rl.setOnClickListener(this);
        cutIcon = (ImageView) findViewById(com.obvetro.scanner.R.id.iv_cut);
        // Two-state icon keyed on the selected state; onClick flips it and hides the corner
        // overlay while it is selected.
        StateListDrawable stateListDrawable2 = DrawableUtil.tintedStateDrawable(Color.WHITE, Color.WHITE, com.obvetro.scanner.R.drawable.camera_cut_on, com.obvetro.scanner.R.drawable.camera_cut_off, android.R.attr.state_selected);
        cutIcon.setImageDrawable(stateListDrawable2);


        RelativeLayout vipLayout = (RelativeLayout) findViewById(com.obvetro.scanner.R.id.rl_vip);
        vipLayout.setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_vip)).setImageDrawable(DrawableUtil.alphaDrawable(125, com.obvetro.scanner.R.drawable.camera_vip));

        RelativeLayout woLayout = (RelativeLayout) findViewById(com.obvetro.scanner.R.id.rl_wo);
        woLayout.setOnClickListener(this);

        ((ImageView) findViewById(R.id.iv_wo)).setImageDrawable(DrawableUtil.alphaDrawable(125, com.obvetro.scanner.R.drawable.camera_wo));

        // 预览视图
        previewLayout = (RelativeLayout) findViewById(com.obvetro.scanner.R.id.rl_preview);
        // Overlay matched in size to the preview by startCamera, like cutMask.
        previewCutMask = (CutMask) findViewById(com.obvetro.scanner.R.id.cutMaskPreview);
        previewLayout.setOnClickListener(this);
        // 类别选择
        selectTypeLayout = (LinearLayout) findViewById(com.obvetro.scanner.R.id.ll_selectType);
        // Chip naming the chosen card, receipt or object type; tapping it reopens the type grid
        // through onClick.
        selectTypeLayout.setOnClickListener(this);
        GradientDrawable be_selectType = DrawableUtil.roundRect(0x44000000, DeviceUtils.dpToPx(20));
        CompatUtil.setViewBackground(selectTypeLayout, be_selectType);
        selectTypeText = (TextView) findViewById(com.obvetro.scanner.R.id.tv_selectType);
        ((ImageView) findViewById(com.obvetro.scanner.R.id.iv_selectType)).setImageDrawable(
                DrawableUtil.tintedStateDrawable(Color.WHITE, 0x00FFFFFF, com.obvetro.scanner.R.drawable.album_more, com.obvetro.scanner.R.drawable.album_more, android.R.attr.state_pressed));
        // Hidden at start; it appears only after a type is chosen in one of the three grids.
        selectTypeLayout.setVisibility(View.GONE);


        // 证照
        if (this.idPhotoLayout == null) {
            // Id-photo panel: three IdPhotoType entries, 0 to 2, laid out in a three-column grid,
            // so a single row.
            this.idPhotoLayout = (LinearLayout) findViewById(R.id.ll_parentIdPhoto);
            GradientDrawable be_idphoto = DrawableUtil.roundRect(Color.WHITE, DeviceUtils.dpToPx(5));
            CompatUtil.setViewBackground(this.idPhotoLayout, be_idphoto);

            TextView tv_titleIdPhoto = (TextView) findViewById(R.id.tv_titleIdPhoto);
            List<IdPhotoType> idPhotoTypes = new ArrayList<IdPhotoType>();
            idPhotoTypes.add(new IdPhotoType(0));
            idPhotoTypes.add(new IdPhotoType(1));
            idPhotoTypes.add(new IdPhotoType(2));
            View v_idPhoto = findViewById(R.id.v_idPhoto);
            // Horizontal gradient, transparent at both ends and darkest in the middle, used as a
            // divider line.
            GradientDrawable bg_lineIdPhoto = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.TRANSPARENT, 0x11000000, 0x44000000, 0x44000000, 0x11000000, Color.TRANSPARENT});
            bg_lineIdPhoto.setShape(GradientDrawable.RECTANGLE);
            CompatUtil.setViewBackground(v_idPhoto, bg_lineIdPhoto);
            RecyclerView rcv_idPhoto = (RecyclerView) findViewById(R.id.rcv_idPhoto);
            PhotoSpacingDecoration idItemDecoration = new PhotoSpacingDecoration();
            rcv_idPhoto.addItemDecoration(idItemDecoration);
            rcv_idPhoto.setHasFixedSize(true);
            GridLayoutManager idPhotoManager = new GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false);
            rcv_idPhoto.setLayoutManager(idPhotoManager);
            // SizeAdapter reads the decoration's spacing to compute its cell width, so both must
            // share this same decoration instance.
            rcv_idPhoto.setAdapter(new SizeAdapter(idPhotoTypes, idItemDecoration));

            tv_titleIdPhoto.setTextSize((DeviceUtils.isXxhdpi() ? 14.f : 15));
        }


        picsLayout = (RelativeLayout) findViewById(R.id.rl_pics);
        picsLayout.setBackgroundColor(ThemeColors.getThemeColor());
        // Inflating with the parent gives the row RelativeLayout parameters without attaching it;
        // startCamera attaches it once heights are known.
        recordLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_camera_record, parentLayout, false);


        // 按钮块
        RelativeLayout rl_record = (RelativeLayout) recordLayout.findViewById(R.id.rl_record);
        // Shutter: the touch listener acts on release only and returns true in every case,
        // consuming the whole gesture.
        GradientDrawable bg_rl_record = DrawableUtil.borderRect(Color.WHITE, DeviceUtils.dpToPx(3));
        CompatUtil.setViewBackground(rl_record, bg_rl_record);
        rl_record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The button is disabled while a capture is being processed, from
                    // TakePicTask's constructor until the task or onActivityResult enables it
                    // again.
                    if (!recordButton.isEnabled()) {
                        return true;
                    }
                    recordButton.startAnimation(expandAnimation);
                    int pos = pagerSlider.getSelectedPosition();
                    // Position 0 cannot shoot from here and only shows a hint; every other
                    // position, 1 to 9, goes on to the capture checks.
                    if (pos == 0) {
                        new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_hint_click_idphoto), getString(com.obvetro.scanner.R.string.warning_i_know), "").show();
                    } else if (pos == 3 || pos == 2 || pos == 1 || pos == 4 || pos == 6 || pos == 7 || pos == 8 || pos == 9 || pos == 5) {
                        // The test and reset of canTakePicture share this lock with
                        // onPictureTaken, which sets it back, so two quick taps start only one
                        // takePicture.
                        synchronized (TextUtil.SYN_SAFE_TAKE) {
                            // Card, receipt and object modes need a type picked in their own grid
                            // first; selectedIndex -1, or no adapter yet, shows a hint instead of
                            // shooting.
                            if (pos == 7 && (cardAdapter == null || (cardAdapter != null && cardAdapter.selectedIndex == -1))) {
                                new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_hint_choose_card_type), getString(com.obvetro.scanner.R.string.warning_i_know), "").show();
                            } else if (pos == 8 && (invoiceAdapter == null || (invoiceAdapter != null && invoiceAdapter.selectedIndex == -1))) {
                                new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_hint_choose_card_type), getString(com.obvetro.scanner.R.string.warning_i_know), "").show();
                            } else if (pos == 9 && (objectAdapter == null || (objectAdapter != null && objectAdapter.selectedIndex == -1))) {
                                new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_hint_choose_card_type), getString(com.obvetro.scanner.R.string.warning_i_know), "").show();
                            } else {
                                // Only the JPEG callback is passed; onPictureTaken starts a
                                // TakePicTask with the bytes and allows the next capture.
                                if (canTakePicture) {
                                    canTakePicture = false;
                                    camera.takePicture(null, null, pictureCallback);
                                }
                            }
                        }
                    }
                }
                return true;
            }
        });
        recordButton = (ImageView) recordLayout.findViewById(R.id.iv_record);
        GradientDrawable bg_record_record = DrawableUtil.ovalDrawable(0xFFFFC000);
        recordButton.setImageDrawable(bg_record_record);
        // Shrinks to half size and grows back to full size about the centre, 200 ms each;
        // fillAfter keeps the end scale, and the grow animation plays on each release.
        shrinkAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setDuration(200);
        shrinkAnimation.setRepeatCount(0);
        shrinkAnimation.setFillAfter(true);
        expandAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setDuration(200);
        expandAnimation.setRepeatCount(0);
        expandAnimation.setFillAfter(true);


        //从相册导入
        ((ImageView) recordLayout.findViewById(R.id.iv_gallery)).setImageDrawable(DrawableUtil.tintedStateDrawable(Color.WHITE, 0x88FFFFFF, com.obvetro.scanner.R.drawable.camera_gallery, com.obvetro.scanner.R.drawable.camera_gallery, android.R.attr.state_pressed));
        // Gallery label fades to transparent while pressed, matching the icon's pressed state.
        TextView tv_gallery = (TextView) recordLayout.findViewById(R.id.tv_gallery);
        tv_gallery.setTextColor(DrawableUtil.colorStateList(Color.WHITE, 0x00FFFFFF, android.R.attr.state_pressed));
        LinearLayout ll_gallery = (LinearLayout) recordLayout.findViewById(R.id.ll_gallery);
        ll_gallery.setOnClickListener(this);

        //更多
        ((ImageView) recordLayout.findViewById(R.id.iv_more)).setImageDrawable(DrawableUtil.tintedStateDrawable(Color.WHITE, 0x88FFFFFF, com.obvetro.scanner.R.drawable.camera_more, com.obvetro.scanner.R.drawable.camera_more, android.R.attr.state_pressed));
        TextView tv_more = (TextView) recordLayout.findViewById(R.id.tv_more);
        tv_more.setTextColor(DrawableUtil.colorStateList(Color.WHITE, 0x00FFFFFF, android.R.attr.state_pressed));
        LinearLayout ll_more = (LinearLayout) recordLayout.findViewById(R.id.ll_more);
        ll_more.setOnClickListener(this);

        pagerSlider = (PagerSlider) findViewById(R.id.pagerSlider);
        final Slider slider = (Slider) findViewById(R.id.slider);
        // Positions by title resource: 0 idphoto, 1 gif, 2 restore, 3 take_pic, 4 take_pics, 5
        // ocr, 6 excel, 7 card, 8 receipt, 9 reg_what.
        tabTitles = new ArrayList<String>();
        tabTitles.add(0, getString(com.obvetro.scanner.R.string.pagerslider_idphoto));
        tabTitles.add(1, getString(com.obvetro.scanner.R.string.pagerslider_gif));
        tabTitles.add(2, getString(com.obvetro.scanner.R.string.pagerslider_restore));
        tabTitles.add(3, getString(com.obvetro.scanner.R.string.pagerslider_take_pic));
        tabTitles.add(4, getString(com.obvetro.scanner.R.string.pagerslider_take_pics));
        tabTitles.add(5, getString(com.obvetro.scanner.R.string.pagerslider_ocr));
        tabTitles.add(6, getString(com.obvetro.scanner.R.string.pagerslider_excel));
        tabTitles.add(7, getString(com.obvetro.scanner.R.string.pagerslider_card));
        tabTitles.add(8, getString(com.obvetro.scanner.R.string.pagerslider_receipt));
        tabTitles.add(9, getString(com.obvetro.scanner.R.string.pagerslider_reg_what));


        slider.setTitles(tabTitles);
        // Tapping the preview focuses and meters on the tapped spot.
        slider.setOnClickListener(new Slider.TapListener() {
            private FocusHelper focusHelperForTap = new FocusHelper();

            @Override
            public void onTap(final MotionEvent event) {
                // 点击对焦：按点击位置设置对焦和测光区域
                FocusHelper helper = focusHelperForTap;
                Camera tapCamera = camera;
                SurfaceView view = surfaceView;
                if (tapCamera != null) {
                    // Cancels any running focus so the new focus area takes effect on the
                    // autoFocus call below.
                    tapCamera.cancelAutoFocus();
                    // Rectangle computed by FocusHelper around the tap point at scale 1.0; it is
                    // used for both the focus and the metering area.
                    Rect focusRect = helper.calculateTapArea(view, event.getX(), event.getY(), 1.0f);
                    helper.calculateTapArea(view, event.getX(), event.getY(), 1.5f);
                    Camera.Parameters parameters = null;
                    try {
                        parameters = tapCamera.getParameters();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Single-shot auto focus replaces continuous mode only in these freshly
                    // fetched parameters; the next startCamera pushes cameraParams again, which
                    // restores continuous focus.
                    if (parameters != null) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        // Focus and metering areas exist from API 14; the single area gets weight
                        // 1000, the highest the camera API accepts, and metering is set only when
                        // the camera supports at least one metering area.
                        if (Build.VERSION.SDK_INT >= 14) {
                            List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                            focusAreas.add(new Camera.Area(focusRect, 1000));
                            parameters.setFocusAreas(focusAreas);
                            if (parameters.getMaxNumMeteringAreas() > 0) {
                                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                                meteringAreas.add(new Camera.Area(focusRect, 1000));
                                parameters.setMeteringAreas(meteringAreas);
                            }
                        }
                        try {
                            tapCamera.setParameters(parameters);
                            // Empty callback: the focus result is not used.
                            tapCamera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera focusedCamera) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });


        pagerSlider.setViewPager(slider);
        // The stored index uses a different numbering from slider positions: 0→0, 2→4, 3→5, 4→2,
        // 5→6, 6→7, 7→8, 8→9, 9→1, and anything else, stored 1 included, →3. onPageSelected writes
        // the inverse mapping.
        int pos = -1;
        int index = AppPrefs.getInstance().getInt("KEY_INT_TAB_INDEX");
        switch (index) {
            case 0:
                pos = 0;
                break;
            case 2:
                pos = 4;
                break;
            case 3:
                pos = 5;
                break;
            case 4:
                pos = 2;
                break;
            case 5:
                pos = 6;
                break;
            case 6:
                pos = 7;
                break;
            case 7:
                pos = 8;
                break;
            case 8:
                pos = 9;
                break;
            case 9:
                pos = 1;
                break;
            default:
                pos = 3;
                break;
        }
        // Opens on the restored mode; with no stored index the default branch gives position 3.
        slider.setCurrentItem(pos);
        idPhotoLayout.setVisibility(slider.getCurrentItem() == 0 ? View.VISIBLE : View.GONE);

        // Builds the type grid now so cardLayout exists; it attaches the adapter for position 7, 8
        // or 9 when the slider starts there.
        setupCardPanel();


        cardLayout.setVisibility(pos == 7 || pos == 8 || pos == 9 ? View.VISIBLE : View.GONE);

        // Guide banner inflated into the slider, centred, with 20dp side margins; its usable
        // width, screen width minus both margins, is passed to bind.
        guideView = LayoutInflater.from(slider.getContext()).inflate(R.layout.dialog_guide, slider, false);
        slider.addView(guideView);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.leftMargin = DeviceUtils.dpToPx(20);
        layoutParams.rightMargin = layoutParams.leftMargin;
        guideView.setLayoutParams(layoutParams);

        guideHelper = new GuideDialog();
        int width = DeviceUtils.getScreenWidth() - layoutParams.leftMargin - layoutParams.rightMargin;

        guideText = guideHelper.bind(guideView, width);
        // Tapping the banner stops the countdown and hides it; onPageSelected also triggers this
        // click to dismiss the banner on modes that have no guide.
        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainHandler.removeMessages(7);
                guideView.setVisibility(View.GONE);
            }
        });


        //启动辅助引导
        boolean showGuide = pos == 3 || pos == 4 || pos == 6 || pos == 5 || pos == 2 || pos == 1;
        // Positions 1 to 6 have a guide scene; each gets its own text from guideHelper and a
        // five-second countdown.
        if (showGuide) {
            int type = SceneType.RESTORE;
            if (pos == 3) {
                type = SceneType.SINGLE_SHOT;
            } else if (pos == 4) {
                type = SceneType.SERIAL_SHOT;
            } else if (pos == 6) {
                type = SceneType.EXCEL;
            } else if (pos == 5) {
                type = SceneType.OCR;
            } else if (pos == 2) {
                type = SceneType.RESTORE;
            } else if (pos == 1) {
                type = SceneType.GIF;
            }
            guideHelper.showGuide(type);
            guideView.setVisibility(View.VISIBLE);
            // Countdown trace: message 7 shows 5s, then 4s each second down to 0s, after which
            // countdown is -1 and the banner hides; removeMessages first keeps only one tick chain
            // alive.
            mainHandler.countdown = 5;
            mainHandler.removeMessages(7);
            mainHandler.sendEmptyMessage(7);
        } else {
            guideView.setVisibility(View.GONE);
        }


        DisplayMetrics dm = getResources().getDisplayMetrics();

        pagerSlider.setIndicatorColor(-656078);
        pagerSlider.setTextColor(0xffffffff);
        pagerSlider.setSelectedTextColor(-656078);

        pagerSlider.setUnderlineHeight(0.0f);

        // Keeps the panels, the guide and the stored tab in step with the mode the user swipes to.
        pagerSlider.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int newPosition) {
                idPhotoLayout.setVisibility(newPosition == 0 ? View.VISIBLE : View.GONE);
                // For 7 to 9: if this mode's grid already has a pick, selectedType is reset to it
                // and the chip shown; if not, the grid is shown and setupCardPanel swaps in this
                // mode's adapter. Without a pick here selectedType may still hold another mode's
                // type, but capture is refused by the selectedIndex check.
                if (newPosition == 7) {
                    if (cardAdapter != null && cardAdapter.selectedIndex != -1) {
                        selectedType = cardTypes.get(cardAdapter.selectedIndex);
                        selectTypeText.setText(selectedType.getName());
                        selectTypeLayout.setVisibility(View.VISIBLE);
                        cardLayout.setVisibility(View.GONE);
                    } else {
                        selectTypeLayout.setVisibility(View.GONE);
                        cardLayout.setVisibility(View.VISIBLE);
                        setupCardPanel();
                    }
                } else if (newPosition == 8) {
                    if (invoiceAdapter != null && invoiceAdapter.selectedIndex != -1) {
                        selectedType = invoiceTypes.get(invoiceAdapter.selectedIndex);
                        selectTypeText.setText(selectedType.getName());
                        selectTypeLayout.setVisibility(View.VISIBLE);
                        cardLayout.setVisibility(View.GONE);
                    } else {
                        selectTypeLayout.setVisibility(View.GONE);
                        cardLayout.setVisibility(View.VISIBLE);
                        setupCardPanel();
                    }
                } else if (newPosition == 9) {
                    if (objectAdapter != null && objectAdapter.selectedIndex != -1) {
                        selectedType = objectTypes.get(objectAdapter.selectedIndex);
                        selectTypeText.setText(selectedType.getName());
                        selectTypeLayout.setVisibility(View.VISIBLE);
                        cardLayout.setVisibility(View.GONE);
                    } else {
                        selectTypeLayout.setVisibility(View.GONE);
                        cardLayout.setVisibility(View.VISIBLE);
                        setupCardPanel();
                    }
                } else {
                    // Modes without types hide both the chip and the grid.
                    selectTypeLayout.setVisibility(View.GONE);
                    cardLayout.setVisibility(View.GONE);
                }

                // Same scene choice as at start-up, and the countdown restarts at 5.
                boolean showGuide = newPosition == 3 || newPosition == 4 || newPosition == 6 || newPosition == 5 || newPosition == 2 || newPosition == 1;
                if (showGuide) {
                    int type = SceneType.RESTORE;
                    if (newPosition == 3) {
                        type = SceneType.SINGLE_SHOT;
                    } else if (newPosition == 4) {
                        type = SceneType.SERIAL_SHOT;
                    } else if (newPosition == 6) {
                        type = SceneType.EXCEL;
                    } else if (newPosition == 5) {
                        type = SceneType.OCR;
                    } else if (newPosition == 2) {
                        type = SceneType.RESTORE;
                    } else if (newPosition == 1) {
                        type = SceneType.GIF;
                    }
                    guideHelper.showGuide(type);
                    mainHandler.countdown = 5;
                    mainHandler.removeMessages(7);
                    mainHandler.sendEmptyMessage(7);
                } else {
                    // No guide for this mode: reuses the banner's click handler to stop the
                    // countdown and hide it.
                    guideText.performClick();
                }

                // Inverse of the start-up mapping, position to stored index: 0→0, 1→9 (kept by the
                // empty case), 2→4, 3→1, 4→2, 5→3, 6→5, 7→6, 8→7, 9→8. Stored 1 falls to the
                // start-up default and gives position 3 again, so every position round-trips.
                int tabIndex = 9;
                switch (newPosition) {
                    case 0:
                        tabIndex = 0;
                        break;
                    case 1:
                        break;
                    case 2:
                        tabIndex = 4;
                        break;
                    case 3:
                        tabIndex = 1;
                        break;
                    case 4:
                        tabIndex = 2;
                        break;
                    case 5:
                        tabIndex = 3;
                        break;
                    case 6:
                        tabIndex = 5;
                        break;
                    case 7:
                        tabIndex = 6;
                        break;
                    case 8:
                        tabIndex = 7;
                        break;
                    case 9:
                        tabIndex = 8;
                        break;
                    default:
                        tabIndex = -1;
                        break;
                }
                // -1 only for positions outside 0 to 9, which are not saved.
                if (tabIndex != -1) {
                    AppPrefs.getInstance().putInt("KEY_INT_TAB_INDEX", tabIndex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Translucent background whose corner radii come from the array below, built from 60dp.
        RelativeLayout rl_dirPic = (RelativeLayout) findViewById(com.obvetro.scanner.R.id.rl_dirPic);
        int dp60 = DeviceUtils.dpToPx(60);
        GradientDrawable lineDirPic = DrawableUtil.cornerRadiiRect(0x22ffffff,
                new float[]{dp60, dp60, 0, 0, 0, 0, dp60, dp60});
        CompatUtil.setViewBackground(rl_dirPic, lineDirPic);

        ImageView iv_dir = (ImageView) findViewById(R.id.iv_dir);
        // Opens the folder screen with the current folder id.
        iv_dir.setOnClickListener(this);

        ImageView iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(this);
        iv_delete.setImageDrawable(DrawableUtil.tintedStateDrawable(0xeeffffff, 0x44000000, com.obvetro.scanner.R.drawable.camera_delete, com.obvetro.scanner.R.drawable.camera_delete, android.R.attr.state_pressed));


        picRecycler = (RecyclerView) findViewById(R.id.rcv);
        // Decoration that adds no offsets to the strip items.
        picRecycler.addItemDecoration(new EmptySpaceDecoration());
        picRecycler.setHasFixedSize(true);
        //设置布局管理器
        LinearLayoutManager picLayoutManager = new LinearLayoutManagerCustom(this, LinearLayoutManager.HORIZONTAL, false);
        // Horizontal strip, which makes touchHelper allow only left and right drags.
        picRecycler.setLayoutManager(picLayoutManager);
        picAdapter = new PicAdapter();
        picRecycler.setAdapter(picAdapter);


        // Enables long-press drag reordering of the strip; each step of a drag writes the new
        // order to the database as it happens.
        touchHelper.attachToRecyclerView(picRecycler);

        emptyHint = (TextView) findViewById(com.obvetro.scanner.R.id.tv_emptyHint);
        emptyHint.setVisibility(picList.size() > 0 ? View.GONE : View.VISIBLE);
        boolean xxhdpi = DeviceUtils.isXxhdpi();
        float xdpi = xxhdpi ? 12.0f : 13.0f;
        int unit = 2;
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the slider text is 12sp, or 13sp on lower
        // densities, converted to pixels; at density 3 and font scale 1, 12sp is 36 px.
        float tmp = TypedValue.applyDimension(unit, xdpi, dm);
        pagerSlider.setTextSize((int) tmp);
        emptyHint.setTextSize(xxhdpi ? 13.0f : 14.0f);
        // Unit 5 is TypedValue.COMPLEX_UNIT_MM: these labels are 2.2 millimetres tall on any
        // screen density.
        tv_more.setTextSize(5, 2.2f);
        tv_gallery.setTextSize(5, 2.2f);


    }


    /**
     * Drag-only helper for the thumbnail strip: items move by long press and are never swiped
     * away.
     */
    ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Swipe flags stay 0; drag directions follow the layout manager, which for this
            // horizontal strip gives LEFT and RIGHT.
            int flag = 0;
            int dragFlags = 0;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                int orientation = ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation();
                if (orientation == LinearLayoutManager.VERTICAL) {
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                } else {
                    dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
            }
            return makeMovementFlags(dragFlags, flag);
        }

        // Called for each step of a drag. Each swap also trades the two records' lastModified
        // values and writes them as displayOrder, so the list keeps ascending timestamps and the
        // stored order follows the screen. Example: A(10) at 0 and B(20) at 1, moved 0→1: the list
        // becomes B, A; B gets 10 and A gets 20.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            //得到拖动ViewHolder的position
            int fromPosition = viewHolder.getAdapterPosition();
            //得到目标ViewHolder的position
            int toPosition = target.getAdapterPosition();
            // One database connection per move, closed after all swaps of this step.
            ScanDatabase scanDb = new ScanDatabase(CameraActivity.this);
            scanDb.open();
            if (fromPosition < toPosition) {
                //分别把中间所有的item的位置重新交换
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(picList, i, i + 1);

                    ScanProcess sp1 = picList.get(i);
                    ScanProcess sp2 = picList.get(i + 1);
                    long mov2 = sp2.lastModified;
                    long mov1 = sp1.lastModified;
                    // The same ContentValues is reused: the second put replaces displayOrder
                    // before the second update.
                    ContentValues cv = new ContentValues();
                    cv.put("displayOrder", mov2);
                    scanDb.update(cv, sp1.id);
                    cv.put("displayOrder", mov1);
                    scanDb.update(cv, sp2.id);
                    sp1.lastModified = mov2;
                    sp2.lastModified = mov1;
                }
            } else {
                // Moving left runs the same trade against the left neighbour, one step at a time
                // down to toPosition.
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(picList, i, i - 1);
                    ScanProcess sp1 = picList.get(i);
                    ScanProcess sp2 = picList.get(i - 1);
                    long mov2 = sp2.lastModified;
                    long mov1 = sp1.lastModified;
                    ContentValues cv = new ContentValues();
                    cv.put("displayOrder", mov2);
                    scanDb.update(cv, sp1.id);
                    cv.put("displayOrder", mov1);
                    scanDb.update(cv, sp2.id);
                    sp1.lastModified = mov2;
                    sp2.lastModified = mov1;
                }
            }
            scanDb.close();
            //返回true表示处理了并可以换位置
            picAdapter.notifyItemMoved(fromPosition, toPosition);
            // Remembered so the release animation can find the holder at the drop position.
            this.lastTarget = toPosition;
            return true;
        }

        private int lastTarget;

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }

        /**
         * 重写拖拽可用
         *
         * @return 是否启用长按拖拽Item
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        /**
         * 当Item被选中或松开的时候被调用，用缩放和透明度动画标示拖动状态
         *
         * @param viewHolder
         * @param actionState 当前Item的状态
         */
        @Override
        public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, int actionState) {
            //ActionState 有三種狀態：Idle(0) / Swipe(1) / Drag(2)，
            //當 actionState 不為 0（有被滑動或長按），改變狀態，
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                // Picked up: over 80 ms alpha goes from 1 to 0.8 while scale goes from 1 to 1.2,
                // since scale is 2 minus alpha.
                final ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0.8f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float aValue = (Float) valueAnimator.getAnimatedValue();
                        viewHolder.itemView.setAlpha(aValue);
                        viewHolder.itemView.setScaleX(2 - aValue);
                        viewHolder.itemView.setScaleY(2 - aValue);
                    }
                });
                valueAnimator.setDuration(80);
                valueAnimator.start();
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                // Released: the callback's viewHolder may be null when the state returns to idle,
                // so the reverse animation, back to alpha 1 and scale 1, is applied to the holder
                // found at lastTarget.
                final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.8f, 1f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float aValue = (Float) valueAnimator.getAnimatedValue();
                        RecyclerView.ViewHolder viewHolderfindViewHolder = picRecycler.findViewHolderForAdapterPosition(lastTarget);
                        if (viewHolderfindViewHolder != null) {
                            viewHolderfindViewHolder.itemView.setAlpha(aValue);
                            viewHolderfindViewHolder.itemView.setScaleX(2 - aValue);
                            viewHolderfindViewHolder.itemView.setScaleY(2 - aValue);
                        }
                    }
                });
                valueAnimator.setDuration(80);
                valueAnimator.start();
            }

            super.onSelectedChanged(viewHolder, actionState);

        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }
    });


    /**
     * Creates the type grid and its three adapters on the first call; every call then attaches the
     * adapter for the current slider position 7, 8 or 9.
     */
    private void setupCardPanel() {
        if (cardLayout == null) {
            cardLayout = (LinearLayout) findViewById(com.obvetro.scanner.R.id.ll_card);
            GradientDrawable be_idCard = DrawableUtil.roundRect(Color.WHITE, DeviceUtils.dpToPx(5));
            CompatUtil.setViewBackground(cardLayout, be_idCard);

            TextView tv_idCard = (TextView) findViewById(R.id.tv_card);
            // Six card kinds, six invoice kinds and nine object kinds, each shown in three
            // columns: two, two and three rows.
            cardTypes = new ArrayList<CategoryItem>();
            CardResult idCard = new CardResult(CardResult.CardKind.IDCard);
            cardTypes.add(idCard);
            CardResult bankCard = new CardResult(CardResult.CardKind.BankCard);
            cardTypes.add(bankCard);
            CardResult businessCard = new CardResult(CardResult.CardKind.BusinessLicense);
            cardTypes.add(businessCard);
            CardResult passport = new CardResult(CardResult.CardKind.Passport);
            cardTypes.add(passport);
            CardResult vehicle = new CardResult(CardResult.CardKind.VehicleLicense);
            cardTypes.add(vehicle);
            CardResult driver = new CardResult(CardResult.CardKind.DriverLicense);
            cardTypes.add(driver);


            invoiceTypes = new ArrayList<CategoryItem>();
            DocType vat = new DocType(DocType.DocTypeKind.VatInvoice);
            invoiceTypes.add(vat);
            DocType quota = new DocType(DocType.DocTypeKind.QuotaInvoice);
            invoiceTypes.add(quota);
            DocType commom = new DocType(DocType.DocTypeKind.Invoice);
            invoiceTypes.add(commom);
            DocType train = new DocType(DocType.DocTypeKind.TrainTicket);
            invoiceTypes.add(train);
            DocType taxi = new DocType(DocType.DocTypeKind.TaxiReceipt);
            invoiceTypes.add(taxi);
            DocType receipt = new DocType(DocType.DocTypeKind.Receipt);
            invoiceTypes.add(receipt);


            objectTypes = new ArrayList<CategoryItem>();
            ObjectResult ob_all = new ObjectResult(ObjectResult.ObjectKind.ALL);
            objectTypes.add(ob_all);
            ObjectResult ob_animal = new ObjectResult(ObjectResult.ObjectKind.Animal);
            objectTypes.add(ob_animal);
            ObjectResult ob_plant = new ObjectResult(ObjectResult.ObjectKind.Plant);
            objectTypes.add(ob_plant);
            ObjectResult ob_brand = new ObjectResult(ObjectResult.ObjectKind.Brand);
            objectTypes.add(ob_brand);
            ObjectResult ob_fruit = new ObjectResult(ObjectResult.ObjectKind.Fruit);
            objectTypes.add(ob_fruit);
            ObjectResult ob_food = new ObjectResult(ObjectResult.ObjectKind.Food);
            objectTypes.add(ob_food);
            ObjectResult ob_wine = new ObjectResult(ObjectResult.ObjectKind.Wine);
            objectTypes.add(ob_wine);
            ObjectResult ob_coin = new ObjectResult(ObjectResult.ObjectKind.Coin);
            objectTypes.add(ob_coin);
            ObjectResult ob_arch = new ObjectResult(ObjectResult.ObjectKind.Architecture);
            objectTypes.add(ob_arch);


            View v_idCard = findViewById(R.id.v_card);
            GradientDrawable bg_idCard = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.TRANSPARENT, 0x11000000, 0x44000000, 0x44000000, 0x11000000, Color.TRANSPARENT});
            bg_idCard.setShape(GradientDrawable.RECTANGLE);
            CompatUtil.setViewBackground(v_idCard, bg_idCard);

            cardRecycler = (RecyclerView) findViewById(R.id.rcv_card);
            // One decoration for all three adapters; its leftOffset and gap also size the cells in
            // CardAdapter.
            GridSpacingDecoration idCardItemDecoration = new GridSpacingDecoration(this.cardRecycler);
            cardRecycler.addItemDecoration(idCardItemDecoration);
            cardRecycler.setHasFixedSize(true);
            GridLayoutManager idCardManager = new GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false);
            cardRecycler.setLayoutManager(idCardManager);
            // All three adapters get the same RecyclerView; only one is attached at a time.
            cardAdapter = new CardAdapter(cardTypes, idCardItemDecoration, cardRecycler);
            invoiceAdapter = new CardAdapter(invoiceTypes, idCardItemDecoration, cardRecycler);
            objectAdapter = new CardAdapter(objectTypes, idCardItemDecoration, cardRecycler);
            // Attaches the adapter for the current mode; at any other position the grid keeps what
            // it had.
            int currentItem = pagerSlider.getSelectedPosition();
            if (currentItem == 7) {
                cardRecycler.setAdapter(cardAdapter);
            } else if (currentItem == 8) {
                cardRecycler.setAdapter(invoiceAdapter);
            } else if (currentItem == 9) {
                cardRecycler.setAdapter(objectAdapter);
            }
            tv_idCard.setTextSize((DeviceUtils.isXxhdpi() ? 14.f : 15));
        } else {
            // Later calls only swap in the adapter for the current mode; picks survive because
            // each adapter keeps its own selectedIndex.
            int currentItem = pagerSlider.getSelectedPosition();
            if (currentItem == 7) {
                cardRecycler.setAdapter(cardAdapter);
            } else if (currentItem == 8) {
                cardRecycler.setAdapter(invoiceAdapter);
            } else if (currentItem == 9) {
                cardRecycler.setAdapter(objectAdapter);
            }
        }

    }

    /**
     * Spacing for the three-column type grid: every cell gets half the 8dp gap on each side, the
     * first row no top offset and later rows 10dp.
     */
    public final class GridSpacingDecoration extends
            RecyclerView.ItemDecoration {
        private int gap = DeviceUtils.dpToPx(8);
        private int leftOffset;

        public GridSpacingDecoration(RecyclerView recycler) {
            // Left padding of the grid plus half a gap; CardAdapter subtracts it twice when sizing
            // cells. Example at density 3 with no padding: 0 + 24/2 = 12 px.
            leftOffset = (int) (recycler.getPaddingLeft() + gap / 2f);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            GridLayoutManager layoutmanager = (GridLayoutManager) parent
                    .getLayoutManager();
            int spanCount = layoutmanager.getSpanCount();
            int position = parent.getChildAdapterPosition(view);
            parent.getAdapter().getItemCount();
            // First row: any position below the span count, 0 to 2 for three columns.
            boolean b = (position < spanCount) ? true : false;
            int currTop;
            if (b) {
                currTop = 0;
            } else {
                currTop = DeviceUtils.dpToPx(10);
            }
            // Example at density 3: gap 24 px, halfGap 12 px on both sides, so neighbouring cells
            // sit 24 px apart.
            int halfGap = (int) (gap / 2f);
            //得到view的在列数中位置，如0，1，2
            int column = position % spanCount;
            // All three columns get the same offsets; with three spans no other column value
            // occurs.
            if (column == 0) {
                outRect.set(halfGap, currTop, halfGap, 0);
            } else if (column == 1) {
                outRect.set(halfGap, currTop, halfGap, 0);
            } else if (column == 2) {
                outRect.set(halfGap, currTop, halfGap, 0);
            }
        }
    }

    /**
     * Shows the id-photo sizes with icon, name and size text; each cell is a third of the screen
     * width left after margins and spacing.
     */
    final class SizeAdapter extends RecyclerView.Adapter {
        final CameraActivity activity = CameraActivity.this;

        class SizeViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView title;
            private TextView value;

            private SizeViewHolder(View itemView) {
                super(itemView);
                this.icon = (ImageView) itemView.findViewById(R.id.iv_pic);
                this.title = (TextView) itemView.findViewById(R.id.tv_name);
                this.value = (TextView) itemView.findViewById(R.id.tv_value);
            }
        }

        private PhotoSpacingDecoration decoration;
        private int itemSize = DeviceUtils.getScreenWidth();
        List<IdPhotoType> sizes;

        @Override
        public int getItemCount() {
            return this.sizes.size();
        }

        public SizeAdapter(List<IdPhotoType> sizes, PhotoSpacingDecoration decoration) {
            this.sizes = sizes;
            this.decoration = decoration;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_selectsize, parent, false);
            SizeAdapter.SizeViewHolder holder = new SizeViewHolder(inflate);
            // Width = (screen − 40dp − 2·spaceSize − 2·spaceSize2) / 3. At 1080 px and density 3,
            // spaceSize is 15 px and spaceSize2 0, so (1080 − 120 − 30) / 3 = 310 px.
            int width = (int) ((itemSize - DeviceUtils.dpToPx(40) - this.decoration.spaceSize * 2 - this.decoration.spaceSize2 * 2.0f) / 3.0f);
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.width = width;
            DeviceUtils.isXxhdpi();
            holder.title.setTextSize(13);
            holder.value.setTextSize(11);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
            SizeAdapter.SizeViewHolder hold = (SizeViewHolder) holder;
            IdPhotoType type = this.sizes.get(pos);
            final int sizeTypeValue = type.iconRes;
            hold.icon.setImageDrawable(CompatUtil.getDrawable2(sizeTypeValue));
            hold.title.setText(type.name);
            hold.value.setText(type.sizeText);
            // 跳转
            hold.itemView.setOnClickListener(new SizeItemClickListener(this));
        }
    }

    /**
     * Imports gallery images. It is handed to the executor, so run executes on the executor's
     * thread; it holds the cutMask monitor throughout, so a capture in progress and the import do
     * not interleave.
     */
    final class ImportTask extends Thread {
        private List<String> paths;

        public ImportTask(List<String> paths) {
            this.paths = paths;
        }

        @Override
        public void run() {
            super.run();
            synchronized (cutMask) {
                // New items take positions after the current end of the list: firstPosition + i.
                final int firstPosition = picList.size();
                for (int i = 0; i < paths.size(); ++i) {
                    // The mode is read for each image, so a swipe during a long import changes how
                    // later images are handled.
                    int selected = pagerSlider.getSelectedPosition();
                    final ScanProcess sp = new ScanProcess(dirId);
                    final int position = firstPosition + i;
                    // Restore (2) and gif (1) get no placeholder; every other mode appends the
                    // record now and announces it, and the same position is later refreshed and
                    // scrolled to.
                    if (!(selected == 2 || selected == 1)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                picList.add(sp);
                            }
                        });
                        Message msg = mainHandler.obtainMessage();
                        msg.what = MainHandler.MSG_INT_INSERTED;
                        msg.obj = position;
                        mainHandler.sendMessage(msg);
                    }
                    {
                        String path = paths.get(i);
                        // Copies the source into the .origin folder under a millisecond timestamp
                        // name, so later edits and deletes touch only the copy.
                        String toPath = new File(FileUtil.getDir(".origin"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                        FileUtil.copyFile(path, toPath);

                        try {
                            try {
                                ExifInterface exifInterface = new ExifInterface(toPath);
                                // Writes the source's rotation into the copy's EXIF orientation; a
                                // failure here is ignored and the import goes on.
                                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "" + DrawableUtil.degreeToExifOrientation(DrawableUtil.getRotationDegree(path)));
                                exifInterface.saveAttributes();
                            } catch (Throwable ignored) {
                                // 写入方向信息失败时继续导入
                            }

                            sp.originPath = toPath;

                            // Restore and gif hand the copy to the crop screen and return, which
                            // ends run(): later paths and the scroll message are skipped, and
                            // onActivityResult adds whatever the crop screen sends back.
                            if (selected == 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent.putExtra("scanProcess", sp);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.RESTORE.name());
                                        startActivityForResult(intent, REQUEST_CODE_CROP);
                                    }
                                });
                                return;
                            } else if (selected == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent.putExtra("scanProcess", sp);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.GIF.name());
                                        startActivityForResult(intent, REQUEST_CODE_CROP_GIF);
                                    }
                                });
                                return;
                            }

                            float ratio = 1.0f;
                            Mat mat = null;
                            {
                                // Decodes a scaled copy bounded by 1700 and 2000; listRatio
                                // receives the scale factor used, so ratio maps coordinates from
                                // the scaled image back to the original.
                                List<Float> listRatio = new ArrayList<Float>();
                                Bitmap originBitmap = DrawableUtil.decodeScaled(toPath, 1700, 2000, listRatio);
                                ScanImageUtil imageUtil = new ScanImageUtil();
                                mat = imageUtil.bitmapToMat(originBitmap);
                                ratio = listRatio.get(0);
                            }


                            boolean isA4 = false;
                            double[][] corners = null;
                            // Corners are searched only while the overlay is visible, that is
                            // while the cut toggle is not selected.
                            if (cutMask.getVisibility() == View.VISIBLE) {
                                corners = ScanImageUtil.detectCorners(mat);
                                AppLogger.logMessage("scanner", "ThreadPicSelect--after getPoint, corners:" + corners + ",ratio:" + ratio);
                            }

                            if (corners != null && corners.length == 4) {
                                double[][] originCorners = new double[4][2];
                                for (int i1 = 0; i1 < corners.length; i1++) {
                                    // Scaled-image corners divided by ratio give original-image
                                    // corners. Example: ratio 0.5 turns x = 800 into 1600.
                                    originCorners[i1][0] = corners[i1][0] / ratio;
                                    originCorners[i1][1] = corners[i1][1] / ratio;
                                    AppLogger.logMessage("scanner", i1 + ",originCorners[i]:" + originCorners[i1][0] + "," + originCorners[i1][1]);
                                    AppLogger.logMessage("scanner", i1 + ",corners[i]:" + corners[i1][0] + "," + corners[i1][1]);
                                }
                                sp.points = originCorners;
                            }

                            // 分析A4类型
                            if (corners != null && corners.length == 4) {
                                // Warps the scaled image to the found quadrilateral; a
                                // width/height ratio strictly between 0.6570707 and 0.7570707, the
                                // logged 0.7070707 plus or minus 0.05, counts as A4. Example: 1000
                                // × 1414 gives 0.707, A4; 1000 × 1200 gives 0.833, not A4.
                                mat = ScanImageUtil.cropAndWarp(corners, mat);
                                float ratioCut = mat.width() * 1.0f / mat.height();
                                isA4 = ratioCut > 0.6570707f && ratioCut < 0.7570707f;
                                AppLogger.logMessage("scanner", "ratioCut: " + ratioCut + ",A4Ratio:0.7070707,isA4:" + isA4);
                            }

                            // No filter for gif and the recognition modes 5 to 9; the other modes
                            // get filter type 1 for A4-shaped pages and 2 otherwise.
                            if (!(selected == 7 || selected == 6 || selected == 5 || selected == 8 || selected == 9 || selected == 1)) {
                                Filter filter = new Filter(isA4 ? 1 : 2);
                                ScanImageUtil.applyFilterByIndex(filter.type, mat);
                                sp.filter = filter;
                            }


                            // 生成图纸文件
                            File path2 = new File(FileUtil.getDir(".handle"), System.currentTimeMillis() + ".jpg");
                            // imwrite reads 4 channels as BGRA; the Mat from the bitmap is RGBA.
                            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGRA);
                            // Saves the processed image into the .handle folder under a
                            // millisecond timestamp name.
                            ScanImageUtil.saveMat(mat, path2.getAbsolutePath());

                            // Records the processed file and the scale ratio in the ScanProcess.
                            sp.setCrop(path2.getAbsolutePath(), ratio);

                            // Refreshes the placeholder at its position now that the record has
                            // files.
                            final Message msg = mainHandler.obtainMessage();
                            msg.what = MainHandler.MSG_INT_REFRESH;
                            AppLogger.logMessage("scanner", "MSG_INT_REFRESH 2,position:" + position);
                            msg.obj = position;
                            mainHandler.sendMessage(msg);

                            // The hint popup appears at most once, and only if the database was
                            // empty at start-up.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFirstPicTip();
                                }
                            });

                            // 持久化到数据库
                            ScanDatabase scanDb = new ScanDatabase(CameraActivity.this);
                            scanDb.open();
                            // Stored with directory 0; sp.id is read only after this insert and
                            // passed on to the recognition screens.
                            sp.directory = 0;
                            scanDb.insert(sp);
                            scanDb.close();

                            // 启动处理服务
                            Intent intent = new Intent(CameraActivity.this, HandleService.class);
                            // Starts HandleService with type 1 after each stored import.
                            intent.putExtra("type", 1);
                            startService(intent);

                            final int scanId = sp.id;
                            // Modes 5 to 9 open the crop screen on the stored record in OCR,
                            // table, card, receipt or object mode; card, receipt and object also
                            // pass the chosen kind, and only when selectedType has the matching
                            // class. Imports use startActivity, so no result comes back here.
                            if (selected == 5) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.OCR.name());
                                        startActivity(intent);
                                    }
                                });
                            } else if (selected == 6) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.TABLE.name());
                                        startActivity(intent);
                                    }
                                });
                            } else if (selected == 7 && selectedType instanceof CardResult) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.CARD.name());
                                        intent.putExtra(BDCardActivity.enumTypeExtraKey, ((CardResult) selectedType).kind.name());
                                        startActivity(intent);
                                    }
                                });
                            } else if (selected == 8 && selectedType instanceof DocType) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.RECEIPT.name());
                                        intent.putExtra(BDReceiptActivity.extraEnumType, ((DocType) selectedType).kind.name());
                                        startActivity(intent);
                                    }
                                });
                            } else if (selected == 9 && selectedType instanceof ObjectResult) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.OBJECT.name());
                                        intent.putExtra(BDRecognizeActivity.EXTRA_ENUM_TYPE, ((ObjectResult) selectedType).kind.name());
                                        startActivity(intent);
                                    }
                                });
                            }
                        } catch (Exception e) {

                            // A failure on one image saves a crash report and logs it; the loop
                            // then sends the scroll message and goes on to the next path.
                            CrashHandler.getInstance();
                            String s = CrashHandler.buildCrashReport(CameraActivity.this, e);
                            CrashHandler.getInstance();
                            CrashHandler.saveCrashLog(s);
                            AppLogger.logException(AppLogger.errorTag, "从相册导入图片失败", e);
                        }

                    }
                    // Scrolls the strip to this image's position, once for each image that did not
                    // return early.
                    Message msg = mainHandler.obtainMessage();
                    msg.what = MainHandler.MSG_INT_SCROLL;
                    msg.obj = position;
                    mainHandler.sendMessage(msg);
                }

            }
        }
    }

    /**
     * Handles the six registered actions on the main thread, where a receiver registered without a
     * handler runs, so it can touch picList and views directly.
     */
    final class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(FolderActivity.ACTION_CHANGE_DIR_ID)) {
                // Only the folder id and the empty hint change; the strip keeps its items.
                int dirId2 = intent.getIntExtra("EXTRA_INT_PARENTID", dirId);
                if (dirId2 != dirId) {
                    dirId = dirId2;
                    emptyHint.setVisibility(picList.size() > 0 ? View.GONE : View.VISIBLE);
                }
            } else if (action.equals(ACTION_INTO_CAMERA)) {
                // Appends a scan sent from another screen to the strip and rewrites timestamps so
                // that the stored order matches the list.
                final ScanProcess scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
                synchronized (TextUtil.SYN_INTO_CAMERA) {
                    if (scanProcess != null) {
                        // 持久化到数据库
                        ScanDatabase scanDb = new ScanDatabase(CameraActivity.this);
                        scanDb.open();
                        //添加一个图片数据
                        int insert = picList.size();
                        // Finds the first item newer than the incoming scan; when none is newer,
                        // insert stays at the end and nothing is shifted.
                        for (int i = 0; i < picList.size(); i++) {
                            if (picList.get(i).lastModified > scanProcess.lastModified) {
                                insert = i;
                                break;
                            }
                        }
                        if (insert != picList.size()) {
                            // Walking down from the end, each adjacent pair trades timestamps, the
                            // last pair being the item at insert and the incoming scan. Example:
                            // A10, B20, C30 and X15 give insert 1 and end as A10, B15, C20, X30; X
                            // is then appended, so the list stays ascending with X last and the
                            // database holds the same order.
                            for (int i = picList.size() - 1; i >= insert; i--) {
                                ScanProcess sp1, sp2;
                                sp1 = picList.get(i);
                                if (i == insert) {
                                    sp2 = scanProcess;
                                } else {
                                    sp2 = picList.get(i - 1);
                                }
                                long mov2 = sp2.lastModified;
                                long mov1 = sp1.lastModified;
                                ContentValues cv = new ContentValues();
                                cv.put("displayOrder", mov2);
                                scanDb.update(cv, sp1.id);
                                cv.put("displayOrder", mov1);
                                scanDb.update(cv, sp2.id);
                                sp1.lastModified = mov2;
                                sp2.lastModified = mov1;
                            }
                        }
                        scanDb.close();
                        picList.add(scanProcess);
                        picAdapter.notifyItemInserted(picList.size() - 1);
                        emptyHint.setVisibility(picList.size() > 0 ? View.GONE : View.VISIBLE);
                    }
                }
            } else if (action.equals("ACTION_HAS_HANDLED")) {
                // Processing finished elsewhere: reload through the handler, which then starts
                // HandleService with type 3.
                mainHandler.sendEmptyMessage(MainHandler.MSG_REFRESH_HANDLE);
            } else if (action.equals(HandleService.ACTION_CONBINE_OVER)) {
                // Reloads the strip and closes the first-picture popup.
                mainHandler.sendEmptyMessage(MainHandler.MSG_REFRESH_MARK);
            } else if (action.equals("ACTION_SKIN_CHANGE")) {
                // Recolours the status bar, title and strip; of the thumbnails, only holders on
                // screen now are updated here, and holders created later take skinColor in
                // onCreateViewHolder.
                skinColor = ThemeColors.getThemeColor();
                DeviceUtils.setStatusBarColor(CameraActivity.this, skinColor);
                titleLayout.setBackgroundColor(skinColor);
                if (picsLayout != null) {
                    picsLayout.setBackgroundColor(skinColor);
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) picRecycler.getLayoutManager();
                int startPos = layoutManager.findFirstVisibleItemPosition();
                int endPos = layoutManager.findLastVisibleItemPosition();
                for (int i = startPos; i <= endPos; i++) {
                    PicAdapter.PicViewHolder viewHolder = (PicAdapter.PicViewHolder) picRecycler.findViewHolderForAdapterPosition(i);
                    if (viewHolder != null) {
                        GradientDrawable bg_progress = DrawableUtil.cornerRect(skinColor, DeviceUtils.dpToPx(5), DeviceUtils.dpToPx(5));
                        CompatUtil.setViewBackground(viewHolder.topOverlay, bg_progress);
                    }
                }
            } else if (action.equals(CameraActivity.ACTION_REFRESH)) {
                mainHandler.sendEmptyMessage(MainHandler.MSG_REFRESH_MARK);
            }
        }
    }

    /**
     * Main-thread message loop for the activity. It is static and holds the activity only through
     * a WeakReference, so pending delayed messages do not keep a finished activity alive, and each
     * message is dropped once the activity is destroyed.
     */
    public static final class MainHandler extends Handler {
        /**
         * Codes used by workers and callbacks: 0 inserted, 1 changed and 2 scroll, each with the
         * position in obj; 3 and 4 reload from the database; 5 and 6 start and stop the camera; 7
         * is the guide tick; 9 and 10 drive the share and save chains.
         */
        static final int MSG_INT_INSERTED = 0;
        static final int MSG_INT_REFRESH = 1;
        static final int MSG_INT_SCROLL = 2;
        static final int MSG_REFRESH_HANDLE = 3;
        static final int MSG_REFRESH_MARK = 4;
        static final int MSG_CAMERA_START = 5;
        static final int MSG_CAMERA_STOP = 6;
        static final int MSG_GUIDE_UPDATE = 7;
        static final int MSG_CLOUD_COMPLETE = 9;
        static final int MSG_SAVE_COMPLETE = 10;


        /**
         * Output form of a share: one zip of the files, one PDF, or the image files themselves.
         */
        enum ProcessType {
            ZIP, PDF, IMGS
        }

        private WeakReference<CameraActivity> activityRef;
        /**
         * Seconds left on the guide banner; the activity sets it to 5 before the first tick, and
         * each tick decrements it.
         */
        private int countdown;

        private MainHandler(CameraActivity activity) {
            this.activityRef = new WeakReference<CameraActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final CameraActivity activity = activityRef.get();
            if (CompatUtil.isActivityDestroyed(activity)) {
                return;
            }

            int position;
            switch (msg.what) {
                case MSG_CAMERA_START:
                    activity.startCamera();
                    break;
                case MSG_CAMERA_STOP:
                    // Clears the preview callback before stopping and releasing so no frame
                    // reaches a released camera; setting camera to null lets the next
                    // surfaceCreated open a new one.
                    if (activity.camera != null) {
                        activity.camera.setPreviewCallback(null);
                        activity.camera.stopPreview();
                        activity.camera.release();
                        activity.camera = null;
                    }
                    // frameMat is freed here and in onDestroy.
                    if (activity.frameMat != null) {
                        activity.frameMat.release();
                        activity.frameMat = null;
                    }
                    break;
                // Workers post the picList addition to the main thread before this message, so the
                // adapter hears of the item only after the list already holds it.
                case MSG_INT_INSERTED:
                    // The position was fixed by the worker when it queued the item.
                    position = (Integer) msg.obj;
                    activity.picAdapter.notifyItemInserted(position);
                    activity.emptyHint.setVisibility(activity.picList.size() > 0 ? View.GONE : View.VISIBLE);
                    break;
                case MSG_INT_REFRESH:
                    position = (Integer) msg.obj;
                    activity.picAdapter.notifyItemChanged(position);
                    activity.emptyHint.setVisibility(activity.picList.size() > 0 ? View.GONE : View.VISIBLE);
                    break;
                case MSG_INT_SCROLL:
                    position = (Integer) msg.obj;
                    activity.picRecycler.scrollToPosition(position);
                    break;
                // Replaces the whole list with the stored scans, then starts HandleService with
                // type 3.
                case MSG_REFRESH_HANDLE: {
                    ScanDatabase scanDb = new ScanDatabase(activity);
                    scanDb.open();
                    List<ScanProcess> list = scanDb.queryAll();
                    activity.picList.clear();
                    if (list != null) {
                        activity.picList.addAll(list);
                    }
                    activity.picAdapter.notifyDataSetChanged();
                    activity.emptyHint.setVisibility(activity.picList.size() > 0 ? View.GONE : View.VISIBLE);
                    scanDb.close();
                    Intent intent = new Intent(activity, HandleService.class);
                    intent.putExtra("type", 3);
                    activity.startService(intent);
                    break;
                }
                // Same reload without starting the service; the first-picture popup is closed
                // because the strip may have changed under it.
                case MSG_REFRESH_MARK: {
                    ScanDatabase scanDb = new ScanDatabase(activity);
                    scanDb.open();
                    List<ScanProcess> list = scanDb.queryAll();
                    scanDb.close();
                    activity.picList.clear();
                    if (list != null) {
                        activity.picList.addAll(list);
                    }
                    activity.picAdapter.notifyDataSetChanged();
                    activity.emptyHint.setVisibility(activity.picList == null || activity.picList.size() <= 0 ? View.VISIBLE : View.GONE);
                    if (activity.popup != null && activity.popup.isShowing()) {
                        activity.popup.dismiss();
                    }
                    break;
                }
                case MSG_GUIDE_UPDATE: {
                    // Scene from the current slider position; positions without a guide give 0,
                    // and the tick chain then stops without hiding the banner.
                    int selected = activity.pagerSlider.getSelectedPosition();
                    int type = 0;
                    type = selected == 3 ? SceneType.SINGLE_SHOT : selected == 4 ? SceneType.SERIAL_SHOT
                            : selected == 6 ? SceneType.EXCEL : selected == 5 ? SceneType.OCR
                            : selected == 2 ? SceneType.RESTORE : selected == 1 ? SceneType.GIF : 0;

                    if (type != 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        GuideDialog guideHelper = activity.guideHelper;
                        int typeRes = 0;
                        boolean chineseLanguage = DeviceUtils.isChineseLanguage();
                        // Picks the button text resource that matches the scene.
                        typeRes = type == SceneType.OCR ? R.string.guide_ocr_btn : type == SceneType.SINGLE_SHOT ? R.string.guide_singleshot_btn :
                                type == SceneType.SERIAL_SHOT ? R.string.guide_serialshot_btn : type == SceneType.EXCEL ? R.string.guide_excel_btn
                                        : type == SceneType.RESTORE ? R.string.guide_old_restore_btn : type == SceneType.GIF ? R.string.guide_gif_btn : typeRes;
                        // The text is the label, two spaces, then the seconds, as in the label
                        // followed by 3s; only the seconds part gets 0.8 size and the themeSub
                        // colour.
                        String str = stringBuilder.append(activity.getString(typeRes)).append("  ").toString();
                        String remainStr = this.countdown + "s";
                        SpannableStringBuilder spanStr = new SpannableStringBuilder(str + remainStr);
                        int startIndex = str.length();
                        int endIndex = startIndex + remainStr.length();
                        spanStr.setSpan(new RelativeSizeSpan(0.8f), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        spanStr.setSpan(new ForegroundColorSpan(CompatUtil.getColor2(R.color.themeSub)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        activity.guideText.setText(spanStr);
                        // Keeps ticking while countdown is still 0 or more after the decrement;
                        // the tick that showed 0s hides the banner.
                        countdown--;
                        if (countdown >= 0) {
                            sendEmptyMessageDelayed(MSG_GUIDE_UPDATE, 1000);
                        } else {
                            activity.guideView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                // Share chain: each message processes one picture on the executor and posts the
                // message for the next position, carrying the same File list; the message for the
                // last picture builds and shares the result.
                case MainHandler.MSG_CLOUD_COMPLETE: {
                    final Bundle data = msg.getData();
                    final List<File> list = (List<File>) msg.obj;
                    // The work runs on the executor so the image step stays off the main thread;
                    // UI updates go back through runOnUiThread.
                    activity.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final int position = data.getInt("position");
                            String presetStr = data.getString("quality");
                            // The preset's shared config: processAndSave and the check below compare by identity.
                            ShareDialog2.ReduceConfig config = ShareDialog2.sharedConfig(new ShareDialog2.ReduceConfig(ShareDialog2.ReduceConfig.QualityPreset.valueOf(presetStr)));
                            String processStr = data.getString("process");
                            ProcessType process = ProcessType.valueOf(processStr);
                            // Non-VIP users get a watermark on each image, except for PDF, where
                            // createWatermarkedPdf marks the document instead.
                            boolean usePassTag = process != ProcessType.PDF && !AppUtils2.isVipUser();
                            // Reads picList from the executor thread; the position comes from the
                            // chain, which starts at 0.
                            ScanProcess sp = activity.picList.get(position);
                            // Records with directory 1 are skipped and add no file.
                            if (sp.directory != 1) {
                                ScanImageUtil imageUtil = new ScanImageUtil();
                                imageUtil.processAndSave(sp, config, false, usePassTag ? ScanImageUtil.WaterType.Normal : null);

                                String path;
                                // Only the original preset without a watermark takes handlePath
                                // directly; every other case takes sp.remark. Empty paths add
                                // nothing.
                                if (config == ShareDialog2.originConfig && !usePassTag) {
                                    path = sp.handlePath;
                                } else {
                                    path = sp.remark;
                                }
                                if (!TextUtils.isEmpty(path)) {
                                    list.add(new File(path));
                                }
                            }


                            // More to do: posts the next position and shows progress as
                            // done/total, such as 1/3 after the first of three.
                            if (position < activity.picList.size() - 1) {
                                Message newMsg = obtainMessage();
                                newMsg.what = MainHandler.MSG_CLOUD_COMPLETE;
                                Bundle mBundle = new Bundle();
                                mBundle.putInt("position", position + 1);
                                mBundle.putString("quality", presetStr);
                                mBundle.putString("process", process.name());
                                newMsg.setData(mBundle);
                                newMsg.obj = list;
                                sendMessage(newMsg);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.loadingDialog.setHintView(activity.getString(com.obvetro.scanner.R.string.camera_process_hint, (position + 1) + "/" + activity.picList.size()));
                                    }
                                });
                            } else {//最后一个
                                // Nothing collected: tells the user there are no pictures and
                                // closes the dialog.
                                if (list.size() > 0) {
                                    if (process == ProcessType.ZIP) {
                                        // Zip goes under the .zip folder; an exception while
                                        // zipping is printed, and the size check then toasts a
                                        // failure for a missing or empty file.
                                        File zip = new File(FileUtil.getDir(".zip"), System.currentTimeMillis() + ".zip");
                                        try {
                                            ZipFolder.zipFiles(list, zip);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (zip.exists() && zip.length() > 0) {
                                            final Intent intent = AppUtils2.createShareAnyIntent(zip);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.startActivity(Intent.createChooser(intent,
                                                            activity.getString(com.obvetro.scanner.R.string.other_select_a_method_for_share)));
                                                    activity.loadingDialog.dismiss();
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showToast(activity.getString(com.obvetro.scanner.R.string.customtoast_gen_zip_fail));
                                                    activity.loadingDialog.dismiss();
                                                }
                                            });
                                        }
                                    } else if (process == ProcessType.IMGS) {
                                        // Shares the collected files together through a chooser.
                                        final Intent intent = AppUtils2.createShareMultipleIntent(list);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.startActivity(Intent.createChooser(intent,
                                                        activity.getString(com.obvetro.scanner.R.string.other_select_a_method_for_share)));
                                                activity.loadingDialog.dismiss();
                                            }
                                        });
                                    } else if (process == ProcessType.PDF) {
                                        // PDF with A4 pages: a watermarked document for non-VIP
                                        // users, a plain one for VIP users.
                                        PdfExporter util = new PdfExporter();
                                        File pdf = new File(FileUtil.getDir(".pdf"), System.currentTimeMillis() + ".pdf");
                                        if (!AppUtils2.isVipUser()) {
                                            util.createWatermarkedPdf(pdf, list, PageSize.A4);
                                        } else {
                                            PdfExporter.createPdf(pdf, list, null, PageSize.A4);
                                        }
                                        // A missing or empty PDF shows a failure toast instead of
                                        // sharing.
                                        if (pdf.exists() && pdf.length() > 0) {
                                            final Intent intent = AppUtils2.createShareAnyIntent(pdf);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.startActivity(Intent.createChooser(intent,
                                                            activity.getString(com.obvetro.scanner.R.string.other_select_a_method_for_share)));
                                                    activity.loadingDialog.dismiss();
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showToast(activity.getString(com.obvetro.scanner.R.string.customtoast_gen_pdf_fail));
                                                    activity.loadingDialog.dismiss();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.showToast(activity.getString(com.obvetro.scanner.R.string.customtoast_no_pic));
                                            activity.loadingDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    break;
                }
                // Save chain: one record per message is exported on the executor, then the next
                // position is posted; after the last, a success toast closes the dialog.
                case MainHandler.MSG_SAVE_COMPLETE: {
                    final int savePosition = (Integer) msg.obj;
                    activity.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ScanProcess sp = activity.picList.get(savePosition);
                            ScanImageUtil imageUtil = new ScanImageUtil();
                            List<ScanProcess> list = new ArrayList<ScanProcess>();
                            list.add(sp);
                            imageUtil.exportScans(list);
                            if (savePosition < activity.picList.size() - 1) {
                                Message newMsg = obtainMessage();
                                newMsg.what = MainHandler.MSG_SAVE_COMPLETE;
                                newMsg.obj = savePosition + 1;
                                sendMessage(newMsg);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.loadingDialog.setHintView(activity.getString(com.obvetro.scanner.R.string.camera_process_hint, (savePosition + 1) + "/" + activity.picList.size()));
                                    }
                                });
                            } else {//最后一个
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(activity.getString(R.string.customtoast_save_suc));
                                        activity.loadingDialog.dismiss();
                                    }
                                });
                            }
                        }
                    });

                    break;
                }
                default:
            }

        }


    }


    /**
     * Finds document corners in one preview frame and animates the overlay to them. It runs on the
     * executor, and processingFrame stays true until it ends, so at most one frame is in flight.
     */
    final class PreviewProcessor extends Thread {
        /**
         * Single-channel YUV 4:2:0 buffer: previewHeight rows of luma plus half as many rows of
         * chroma. Example: a 1280 × 720 preview gives 1080 rows of 1280 bytes, 1,382,400 bytes in
         * all.
         */
        private Mat yuvMat = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);

        PreviewProcessor(byte[] data) {
            // Copies the frame bytes as soon as the task is created, before it waits in the
            // executor queue.
            this.yuvMat.put(0, 0, data);
        }

        @Override
        public void run() {
            super.run();
            synchronized (cutMask) {
                // Stops onPreviewFrame from queuing further frames until this one is done.
                processingFrame = true;
                final long currentTime = System.currentTimeMillis();
                // Detection runs at most once per 500 ms; lastDetectTime moves only when four
                // corners were shown, so frames without a document keep being checked.
                if (currentTime - lastDetectTime > 500) {
                    Mat frameMat = new Mat();
                    try {

                        // The conversion depends on previewFormat; any other format leaves
                        // frameMat empty.
                        if (previewFormat == ImageFormat.NV21) {
                            Imgproc.cvtColor(yuvMat, frameMat, 97, 4);
                        } else if (previewFormat == ImageFormat.YV12) {
                            Imgproc.cvtColor(yuvMat, frameMat, 101, 4);
                        }

                        OCVUtil util = new OCVUtil();
                        // A native helper is created for this frame and cleaned up right after
                        // detection.
                        long id = util.createOCVUtil();
                        final Object[] corners = util.getTransformedImageArray(frameMat.nativeObj, false, displayOrientation, id);// 1ms以内
                        // Factor from preview pixels to overlay pixels, based on previewHeight
                        // because the preview's height runs across the overlay's width. Example:
                        // overlay 1080 px wide and preview 1280 × 720 give 1.5.
                        final double scale = cutMask.getWidth() * 1.f / previewHeight;
                        // The overlay update is posted to the UI thread; the worker then waits on
                        // cutMask, which releases the monitor so the posted runnable can enter and
                        // notify it when done.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (cutMask) {
                                    try {
                                        if (corners != null && corners.length == 4) {
                                            // First detection: the animation starts and ends at
                                            // the same corners.
                                            if (lastCorners == null) {
                                                lastCorners = corners;
                                            }
                                            // 从上一次的角点动画过渡到新的角点
                                            Object[] fromCorners = lastCorners;
                                            Point[] fromPoints = new Point[fromCorners.length];
                                            Point[] toPoints = new Point[corners.length];
                                            for (int i = 0; i < fromCorners.length; i++) {
                                                double[] xy = (double[]) fromCorners[i];
                                                Point point = new Point();
                                                point.x = xy[0];
                                                point.y = xy[1];
                                                fromPoints[i] = point;
                                            }
                                            for (int i = 0; i < fromCorners.length; i++) {
                                                double[] xy = (double[]) corners[i];
                                                Point point = new Point();
                                                point.x = xy[0];
                                                point.y = xy[1];
                                                toPoints[i] = point;
                                            }
                                            cutMask.scale = scale;
                                            // Animates CONTROL_POINTS from the previous corners to
                                            // the new ones; lastCorners then becomes the start
                                            // point for the next frame.
                                            android.animation.ObjectAnimator.ofObject(cutMask, CutMask.CONTROL_POINTS, new CutMaskListener(),
                                                    new Point[][]{fromPoints, toPoints}).start();
                                            lastDetectTime = currentTime;
                                            lastCorners = corners;
                                        } else {
                                            // No quadrilateral: the overlay clears its points.
                                            cutMask.setControlPoints(null);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Reached after success, no result or a caught exception,
                                    // waking the worker that waits on cutMask.
                                    cutMask.notify();
                                }
                            }
                        });
                        util.cleanOCVUtil(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    frameMat.release();
                    // Waits until the posted overlay update has run and called notify.
                    try {
                        cutMask.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Reached at the end of every run, letting the next frame be queued.
                yuvMat.release();
                processingFrame = false;
            }
        }
    }

    /**
     * Binds picList to the strip: a thumbnail loaded in the background, a per-item delete button
     * and a click handler.
     */
    final class PicAdapter extends RecyclerView.Adapter {
        final CameraActivity activity = CameraActivity.this;
        final class PicViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumb;
            private View topOverlay;
            private View bottomOverlay;
            private IVProgressBar progressBar;
            private ImageView deleteButton;
            private View deleteBackground;

            private PicViewHolder(View itemView) {
                super(itemView);
                thumb = (ImageView) itemView.findViewById(R.id.iv);
                topOverlay = itemView.findViewById(R.id.v1);
                bottomOverlay = itemView.findViewById(R.id.v2);
                progressBar = (IVProgressBar) itemView.findViewById(R.id.progress);
                deleteButton = (ImageView) itemView.findViewById(R.id.iv_delete);
                deleteBackground = itemView.findViewById(R.id.v_deleteBg);
            }

        }


        public PicAdapter() {
        }

        @Override
        public int getItemCount() {
            return picList.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            PicViewHolder picHolder = (PicViewHolder) holder;
            final ScanProcess item = picList.get(position);
            // The thumbnail is decoded on its own thread; the holder's tag is set to the newest
            // loader so an older loader finishing later for a recycled holder can see it is out of
            // date.
            ThumbnailLoader thumbLoader = new ThumbnailLoader(picHolder, item);
            picHolder.thumb.setTag(thumbLoader);
            thumbLoader.start();

            // 跳转
            holder.itemView.setOnClickListener(new PicItemClickListener(this));

            //删除
            picHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 删除文件
                    try {
                        // Each file is deleted in its own try, so a missing path does not stop the
                        // others.
                        String originPath = item.originPath;
                        FileUtil.deleteFile(new File(originPath), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        String cropPath = item.cropPath;
                        FileUtil.deleteFile(new File(cropPath), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        String handlePath = item.handlePath;
                        FileUtil.deleteFile(new File(handlePath), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 删除数据库
                    ScanDatabase scanDb = new ScanDatabase(CameraActivity.this);
                    // Removes the stored record by id.
                    scanDb.open();
                    scanDb.delete(item.id);
                    scanDb.close();
                    // 通知UI更新
                    int index = picList.indexOf(item);
                    // The index is looked up at click time because the bound position may be stale
                    // after other inserts or removals; an item already gone changes nothing in the
                    // list.
                    if (index >= 0) {
                        picList.remove(index);
                        picAdapter.notifyItemRemoved(index);
                    }
                    emptyHint.setVisibility(picList.size() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(com.obvetro.scanner.R.layout.recycler_camera, parent, false);
            PicViewHolder holder = new PicViewHolder(inflate);
            // The top overlay takes the theme colour at creation; ActionReceiver recolours visible
            // holders when the theme changes.
            GradientDrawable bg_progress = DrawableUtil.cornerRect(skinColor, DeviceUtils.dpToPx(5), DeviceUtils.dpToPx(5));
            CompatUtil.setViewBackground(holder.topOverlay, bg_progress);
            GradientDrawable bg_progress2 = DrawableUtil.cornerRect(0x22ffffff, DeviceUtils.dpToPx(5), DeviceUtils.dpToPx(5));
            CompatUtil.setViewBackground(holder.bottomOverlay, bg_progress2);

            // The delete icon fades while pressed, over a translucent round background.
            holder.deleteButton.setImageDrawable(DrawableUtil.tintedStateDrawable(Color.WHITE, 0x88FFFFFF, R.drawable.camera_close, R.drawable.camera_close, android.R.attr.state_pressed));
            GradientDrawable bg2 = DrawableUtil.ovalDrawable(0x44000000);
            CompatUtil.setViewBackground(holder.deleteBackground, bg2);
            return holder;
        }
    }

    /**
     * Grid of card, receipt or object types; selectedIndex marks the picked cell.
     */
    final class CardAdapter extends RecyclerView.Adapter {
        final CameraActivity activity = CameraActivity.this;

        final class CardViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView title;

            private CardViewHolder(View itemView) {
                super(itemView);
                this.icon = (ImageView) itemView.findViewById(R.id.iv_pic);
                this.title = (TextView) itemView.findViewById(R.id.tv_name);
            }
        }

        /**
         * -1 means nothing picked yet; capture and import refuse modes 7 to 9 while their adapter
         * is at -1.
         */
        int selectedIndex = -1;
        private int itemSize = DeviceUtils.getScreenWidth();
        List<CategoryItem> items;
        private GridSpacingDecoration gridDecoration;

        public int getItemCount() {
            return this.items.size();
        }

        RecyclerView recyclerView;

        public CardAdapter(List<CategoryItem> items, GridSpacingDecoration gridDecoration, RecyclerView recyclerView) {
            this.items = items;
            this.gridDecoration = gridDecoration;
            if ((items != null) && selectedIndex >= 0 && selectedIndex <= items.size() - 1) {
                selectedType = items.get(selectedIndex);
            }
            this.recyclerView = recyclerView;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_camera_idcard, parent, false);
            CardViewHolder holder = new CardViewHolder(inflate);
            // Width = (screen − 40dp − 2·leftOffset − 2·gap) / 3. At 1080 px, density 3 and no
            // padding: (1080 − 120 − 24 − 48) / 3 = 296 px.
            int width = (int) ((itemSize - DeviceUtils.dpToPx(40) - this.gridDecoration.leftOffset * 2 - this.gridDecoration.gap * 2.0f) / 3.0f);
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.width = width;

            // White background that turns light grey while selected, with a 5dp radius.
            StateListDrawable drawable = DrawableUtil.stateRoundRect(Color.WHITE, 0xffEEEEEE, new float[]{DeviceUtils.dpToPx(5)}, android.R.attr.state_selected);
            CompatUtil.setViewBackground(holder.itemView, drawable);
            DeviceUtils.isXxhdpi();
            holder.title.setTextSize(12.f);
            return holder;
        }


        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int pos) {
            final CardViewHolder cardHolder = (CardViewHolder) holder;
            final CategoryItem item = items.get(pos);
            int image = item.getIconRes();
            cardHolder.icon.setImageDrawable(CompatUtil.getDrawable2(image));
            cardHolder.title.setText(item.getName());
            // 跳转
            cardHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the pick in this adapter and in the shared selectedType, swaps the
                    // grid for the chip, and refreshes all three adapters so the selected
                    // highlight is redrawn.
                    selectedIndex = pos;
                    selectedType = items.get(selectedIndex);
                    selectTypeText.setText(selectedType.getName());
                    selectTypeLayout.setVisibility(View.VISIBLE);
                    cardLayout.setVisibility(View.GONE);
                    cardAdapter.notifyDataSetChanged();
                    invoiceAdapter.notifyDataSetChanged();
                    objectAdapter.notifyDataSetChanged();
                }
            });
            // The selected state drives the state_selected background set in onCreateViewHolder.
            cardHolder.itemView.setSelected(selectedIndex == pos);
        }
    }

    private ImageView flashIcon;
    private int flashMode = 2;//0：自动，1：开启，2：关闭，3：补光，4：防红眼
    private ImageView cutIcon;
    /**
     * Camera id opened in surfaceCreated and queried for orientation in startCamera; 0 is the
     * first camera the API lists.
     */
    private int cameraId = 0;
    /**
     * Time of the last frame whose corners were shown; PreviewProcessor compares the current time
     * against it.
     */
    private long lastDetectTime = 0;
    private SurfaceView surfaceView;
    /**
     * Released by MSG_CAMERA_STOP and by onDestroy when set.
     */
    Mat frameMat;
    /**
     * Written by the worker thread and read by the preview callback on the main thread, hence
     * volatile.
     */
    private volatile boolean processingFrame = false;
    /**
     * True while TakePicTask works on a capture, so the preview callback queues no frames. For
     * modes 1 to 3 the task returns before its own reset, and onActivityResult clears the flag.
     */
    private volatile boolean takingPicture = false;
    Camera camera;
    private CutMask cutMask;
    private UpdateManager cameraHelper;
    private ImageView recordButton;


    /**
     * False until the first startCamera has fitted the views, laid out the button row and created
     * pictureCallback; later calls skip those steps.
     */
    private boolean previewReady;
    private ScaleAnimation shrinkAnimation;
    private ScaleAnimation expandAnimation;
    private FocusHelper focusHelper;
    /**
     * Attaches the preview to the surface, sets orientation, applies parameters, starts the
     * preview and the frame callback, and on the first call sizes the views. Each step has its own
     * try, so a failing step does not stop the later ones. Called through MSG_CAMERA_START and
     * after each successful autofocus.
     */
    protected final void startCamera() {
        try {
            this.camera.setPreviewDisplay(surfaceHolder);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }

        //旋转创建预览和拍照方向
        int cameraId = this.cameraId;
        Camera camera = this.camera;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // Display rotation as degrees: 0, 90, 180 or 270.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            // Front camera: the sum is mirrored for the display. Example: orientation 270 at
            // rotation 0 gives picture 270 and display 90. Back camera: orientation 90 at rotation
            // 0 gives 90 for both.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (info.orientation + degrees) % 360;
                pictureOrientation = displayOrientation;
                displayOrientation = (360 - displayOrientation) % 360;
            } else {
                displayOrientation = (info.orientation - degrees + 360) % 360;
                pictureOrientation = displayOrientation;
            }
            camera.setDisplayOrientation(displayOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Parameters are built once: JPEG pictures, continuous picture focus, sizes from
            // chooseSizes and a preview format.
            if (cameraParams == null) {
                cameraParams = this.camera.getParameters();
                cameraParams.setPictureFormat(ImageFormat.JPEG);//图片格式
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);// 连续对焦模式
                List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();
                List<Camera.Size> pictureSizes = cameraParams.getSupportedPictureSizes();
                chooseSizes(previewSizes, pictureSizes);// 获取最佳画面和预览尺寸

                cameraParams.setPreviewSize(previewWidth, previewHeight);
                cameraParams.setPictureSize(pictureWidth, pictureHeight);

                // Build fields matching these emulator patterns select YV12 previews; other
                // devices get NV21.
                boolean commonEmulators = Build.FINGERPRINT.startsWith("generic")
                        || Build.FINGERPRINT.startsWith("unknown")
                        || Build.MODEL.contains("google_sdk")
                        || Build.MODEL.contains("Emulator")
                        || Build.MODEL.contains("Android SDK built for x86")
                        || Build.MANUFACTURER.contains("Genymotion")
                        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                        || "google_sdk".equals(Build.PRODUCT);
                // 设置图片帧格式
                if (commonEmulators) {
                    cameraParams.setPreviewFormat(ImageFormat.YV12);//图片格式
                } else {
                    cameraParams.setPreviewFormat(ImageFormat.NV21);//图片格式
                }
                // Read back from the parameters so PreviewProcessor converts whatever format they
                // report.
                previewFormat = cameraParams.getPreviewFormat();
            }


            // Applied on every call so the chosen flash mode survives a restart of the preview.
            applyFlashMode(this.camera, cameraParams, flashMode);
            if (!previewReady) {
                int containerWidth = DeviceUtils.getScreenWidth();
                final int containerHeight = parentLayout.getHeight();
                int width2;
                int height2;
                // Fits the preview into the screen width and the parent's height; xScale is the
                // preview's width/height once turned upright. Example: container 1080 × 2000
                // (0.54) and preview 1920 × 1080 (0.5625, more than 0.54) give 1080 × 1920. A
                // narrower preview fills the height instead.
                float xScale = previewHeight * 1.f / previewWidth;
                float desiredXScale = containerWidth * 1.f / containerHeight;
                if (xScale > desiredXScale) {
                    width2 = containerWidth;
                    height2 = (int) (containerWidth / xScale);
                } else if (xScale < desiredXScale) {
                    width2 = (int) (containerHeight * xScale);
                    height2 = containerHeight;
                } else {
                    width2 = containerWidth;
                    height2 = containerHeight;
                }
                if (bottomLayout == null) {
                    bottomLayout = (RelativeLayout) recordLayout.findViewById(R.id.rl_bottom);
                }

                // Height budget below the preview: container minus status bar, title and preview
                // height, less the 74dp button row, less the slider's 65dp margin and its own
                // height.
                int itemHeight = DeviceUtils.dpToPx(74);//底部主图标布局高度
                int svTop = DeviceUtils.dpToPx(65);//SlideView 的margin高度
                int svHeight = pagerSlider.getSvHeight();
                int titleHeight = DeviceUtils.getStatusBarHeight(CameraActivity.this);
                int spaceBelowPreview = containerHeight - titleHeight - titleLayoutParams.height - height2;
                int spaceBelowItems = spaceBelowPreview - itemHeight;

                int spareHeight = spaceBelowItems - svTop - svHeight;
                // Enough room: the row goes into the placeholder and the spare height is shared
                // among the margins.
                if (spareHeight >= 0) {
                    RelativeLayout rl_placeHolder = (RelativeLayout) findViewById(R.id.rl_placeHolder);
                    rl_placeHolder.addView(recordLayout);
                    int placeholderTopmargin;
                    int dirPicTopmargin;
                    int slideTopmaring;
                    // Example at density 3 with spare 300 px: placeholder (300 + 30)/3 − 60 = 50,
                    // folder row 30 + 50 = 80, slider 0. With spare under 60 px, say 30: slider
                    // (30 + 60)/4 − 30 = −7, placeholder −37, folder row −7.
                    if (spareHeight >= DeviceUtils.dpToPx(20)) {
                        placeholderTopmargin = (int) ((spareHeight + DeviceUtils.dpToPx(10)) / 3.f - DeviceUtils.dpToPx(20));
                        dirPicTopmargin = DeviceUtils.dpToPx(10) + placeholderTopmargin;
                        DeviceUtils.dpToPx(10);
                        slideTopmaring = 0;
                    } else {
                        slideTopmaring = (int) ((spareHeight + DeviceUtils.dpToPx(20)) / 4.f - DeviceUtils.dpToPx(10));
                        placeholderTopmargin = slideTopmaring - DeviceUtils.dpToPx(10);
                        DeviceUtils.dpToPx(10);
                        dirPicTopmargin = slideTopmaring;
                    }
                    ((RelativeLayout.LayoutParams) pagerSlider.getLayoutParams()).topMargin = slideTopmaring;
                    ((RelativeLayout.LayoutParams) rl_placeHolder.getLayoutParams()).topMargin = placeholderTopmargin;
                    RelativeLayout rl_dirPic = (RelativeLayout) findViewById(R.id.rl_dirPic);
                    ((RelativeLayout.LayoutParams) rl_dirPic.getLayoutParams()).topMargin = dirPicTopmargin;
                } else {
                    // Too little room: the row goes onto the parent layout itself.
                    RelativeLayout parentLayout = CameraActivity.this.parentLayout;
                    parentLayout.addView(recordLayout);
                    int neededHeight = itemHeight + svHeight + DeviceUtils.dpToPx(20);
                    // Example at density 3: 368 px below the preview, a 222 px button row and a 90
                    // px slider need 222 + 90 + 60 = 372, so the strip moves up 4 px and the row's
                    // bottom margin becomes 30 + 4 = 34 px.
                    if (spaceBelowPreview < neededHeight) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) picsLayout.getLayoutParams();
                        params.topMargin = spaceBelowPreview - neededHeight;

                        params = (RelativeLayout.LayoutParams) recordLayout.getLayoutParams();
                        params.bottomMargin = DeviceUtils.dpToPx(10) + neededHeight - spaceBelowPreview;

                        RelativeLayout rl_dirPic = (RelativeLayout) findViewById(R.id.rl_dirPic);
                        ((RelativeLayout.LayoutParams) rl_dirPic.getLayoutParams()).topMargin = DeviceUtils.dpToPx(5);
                    } else {
                        // Otherwise the folder row gets half of what is left after the slider and
                        // 10dp as its top margin.
                        int slideHeight = (int) ((spaceBelowItems - svHeight - DeviceUtils.dpToPx(10)) / 2.0f);
                        RelativeLayout rl_dirPic = (RelativeLayout) findViewById(R.id.rl_dirPic);
                        ((RelativeLayout.LayoutParams) rl_dirPic.getLayoutParams()).topMargin = slideHeight;
                    }
                }

                // The surface and both overlays get the fitted size so overlay coordinates line up
                // with the preview.
                ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                layoutParams.width = width2;
                layoutParams.height = height2;
                surfaceView.setLayoutParams(layoutParams);
                layoutParams = cutMask.getLayoutParams();
                layoutParams.width = width2;
                layoutParams.height = height2;
                cutMask.setLayoutParams(layoutParams);

                layoutParams = previewCutMask.getLayoutParams();
                layoutParams.width = width2;
                layoutParams.height = height2;
                previewCutMask.setLayoutParams(layoutParams);
                float containerRatio = width2 * 1.f / height2;
                float pictureRatio = pictureHeight * 1.f / pictureWidth;
                if (!(containerRatio < pictureRatio) && containerRatio < pictureRatio) {
                    previewScale = height2 * 1.f / pictureWidth;
                } else {
                    previewScale = width2 * 1.f / pictureHeight;
                }

                // Walks the supported rates in list order, keeping the highest seen, and stops
                // once it reaches 25. Example: [15, 24, 30, 60] gives 30; [15, 20] gives 20. An
                // empty list leaves 0, and no rate is set.
                List<Integer> supportedPreviewFrameRates = cameraParams.getSupportedPreviewFrameRates();
                int min = 25;
                previewFrameRate = 0;
                int max = 0;
                for (Integer rate : supportedPreviewFrameRates) {
                    if (previewFrameRate >= min) {
                        break;
                    }
                    if (previewFrameRate < rate) {
                        previewFrameRate = rate;
                    }
                    if (rate > max) {
                        max = rate;
                    }
                }
                if (previewFrameRate == 0) {
                    previewFrameRate = max;
                }
                if (previewFrameRate > 0) {
                    cameraParams.setPreviewFrameRate(previewFrameRate);
                }
            }

            // Pushes the complete parameter set: flash, focus, sizes, format and frame rate.
            this.camera.setParameters(cameraParams);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }
        try {
            this.camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }

        try {
            // The check runs on the main thread without taking cutMask: an import or a capture
            // holds that monitor for its whole run, and waiting for it would freeze the screen.
            this.camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // A frame is queued only with no frame in flight, the overlay visible, no
                    // capture running and the executor still accepting work; after onDestroy shuts
                    // the executor down, execute would be rejected.
                    if (!processingFrame && cutMask.getVisibility() == View.VISIBLE && !takingPicture && !executor.isShutdown() && !executor.isTerminated()) {
                        executor.execute(new PreviewProcessor(data));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }

        if (!previewReady) {
            try {
                this.camera.cancelAutoFocus();
                //图像回调
                pictureCallback = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // The constructor disables the shutter; the thread saves and processes the
                        // JPEG.
                        TakePicTask thread = new TakePicTask(data);
                        thread.start();
                        // Reopens capture under the same lock the shutter tests, so the next tap
                        // can shoot while this picture is still processed.
                        synchronized (TextUtil.SYN_SAFE_TAKE) {
                            if (!canTakePicture) {
                                canTakePicture = true;
                            }
                        }
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.logException(AppLogger.errorTag, "", e);
            }
        }
        previewReady = true;

    }

    // 选出面积最大、且有宽高比相近的预览尺寸的拍照尺寸；拍照尺寸过小时直接取最大的预览和拍照尺寸
    private void chooseSizes(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes) {
        // Each pass takes the largest remaining picture size. Under 1,000,000 pixels the search
        // stops and uses the largest preview and picture sizes independently. Otherwise a preview
        // with exactly the same height/width ratio wins, or failing that the largest preview
        // within 0.1 of the ratio; either needs at least 691200 pixels. If neither exists, that
        // picture size is dropped from a working copy and the next largest is tried; once none
        // remain, the largest preview and picture sizes are used.
        List<Camera.Size> candidates = new ArrayList<Camera.Size>(pictureSizes);
        // Example: a 4000 × 3000 picture (12,000,000 px, ratio 0.75) with previews 1920 × 1080 and
        // 1440 × 1080: 1440 × 1080 has ratio 0.75 and 1,555,200 px, so it matches. If only 1920 ×
        // 1080 (0.5625, 0.1875 off) were offered, 4000 × 3000 would be dropped and the next
        // picture size tried.
        while (true) {
            Camera.Size bestPicSize = findLargestSize(candidates);
            int bestPicArea = bestPicSize == null ? 0 : bestPicSize.width * bestPicSize.height;

            // Also reached once every candidate has been removed, since findLargestSize then
            // returns null and the area counts as 0.
            if (bestPicArea < 1000000) {
                Camera.Size bestPreviewSize = findLargestSize(previewSizes);
                previewWidth = bestPreviewSize.width;
                previewHeight = bestPreviewSize.height;
                Camera.Size bestPictureSize = findLargestSize(pictureSizes);
                pictureWidth = bestPictureSize.width;
                pictureHeight = bestPictureSize.height;
                break;
            }

            float ratio = bestPicSize.height * 1.f / bestPicSize.width;
            Camera.Size sizeMatch = null;
            Camera.Size sizeSimilar = null;
            for (Camera.Size size : previewSizes) {
                float ratio2 = size.height * 1.f / size.width;
                // Exact float comparison; the first exact match in list order wins, whatever its
                // size among the matches.
                if (ratio2 == ratio && size.height * size.width >= 691200) {
                    sizeMatch = size;
                    break;
                }
                // Within 0.1 of the ratio, at least 691200 pixels, and larger than the best
                // similar size found so far.
                if (Math.abs(ratio2 - ratio) <= 0.1
                        && (size.height * size.width >= 691200)
                        && ((sizeSimilar != null && size.height * size.width > sizeSimilar.height * sizeSimilar.width) || sizeSimilar == null)) {
                    sizeSimilar = size;
                }
            }
            if (sizeMatch != null) {
                pictureWidth = bestPicSize.width;
                pictureHeight = bestPicSize.height;
                previewWidth = sizeMatch.width;
                previewHeight = sizeMatch.height;
                break;
            } else if (sizeSimilar != null) {
                pictureWidth = bestPicSize.width;
                pictureHeight = bestPicSize.height;
                previewWidth = sizeSimilar.width;
                previewHeight = sizeSimilar.height;
                break;
            } else {
                // Removes from the working copy only; the camera's own list is untouched.
                candidates.remove(bestPicSize);
            }
        }
    }

    /**
     * Largest by area; the first of equal areas wins, and an empty list gives null.
     */
    private static Camera.Size findLargestSize(List<Camera.Size> list) {
        double largestArea = 0;
        Camera.Size bestSize = null;
        for (Camera.Size size : list) {
            double area = size.width * size.height;
            if (area > largestArea) {
                bestSize = size;
                largestArea = area;
            }
        }
        return bestSize;
    }

    /**
     * Shuts down the executor, which lets queued tasks finish but takes no new ones, stops
     * text-to-speech, releases the update helper, unregisters the receiver and releases the camera
     * the same way MSG_CAMERA_STOP does.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        executor.shutdown();

        TtsManager.InstanceHolder.INSTANCE.stopSpeaking();

        cameraHelper.release();

        // Set to null after unregistering so the receiver is unregistered only once.
        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (frameMat != null) {
            frameMat.release();
            frameMat = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the update check on every return to this screen.
        cameraHelper.checkUpdate();
    }



    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Saves and processes one captured JPEG on its own thread. It holds the cutMask monitor for
     * the whole run, so imports and frame detection wait, and the mode read at the start decides
     * whether the image stays here or goes on to another screen.
     */
    final class TakePicTask extends Thread {
        private byte[] jpegData;

        public TakePicTask(byte[] data) {
            jpegData = data;
            // Runs on the thread that creates the task, inside onPictureTaken, so the shutter is
            // disabled before the work starts.
            recordButton.setEnabled(false);
        }

        @Override
        public void run() {
            super.run();
            //写数据到相片库
            synchronized (cutMask) {
                final ScanProcess sp = new ScanProcess(dirId);
                final int position = picList.size();
                int selected = pagerSlider.getSelectedPosition();
                // Modes 3, 2 and 1 get no placeholder, since their capture goes on to another
                // screen and onActivityResult adds what comes back; the other modes append now.
                if (!(selected == 3 || selected == 2 || selected == 1)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            picList.add(sp);
                        }
                    });
                    Message msg = mainHandler.obtainMessage();
                    msg.what = MainHandler.MSG_INT_INSERTED;
                    msg.obj = position;
                    mainHandler.sendMessage(msg);
                }


                // Stops the preview callback from queuing frames while this capture is processed.
                takingPicture = true;
                AppLogger.logMessage("scanner", "ThreadTakePic--begin isTakingPic:" + takingPicture + ",pos:" + selected);
                // The original JPEG goes to the .origin folder under a millisecond timestamp name.
                File f = new File(FileUtil.getDir(".origin"), System.currentTimeMillis() + ".jpg");
                try {
                    // The stream is closed in finally, so a failed write does not leave it open.
                    FileOutputStream bos = new FileOutputStream(f);
                    try {
                        bos.write(jpegData);
                    } finally {
                        bos.close();
                    }
                    AppLogger.logMessage("scanner", "ThreadTakePic--write");
                    sp.originPath = f.getAbsolutePath();
                    sp.directory = 0;

                    Message msg = mainHandler.obtainMessage();
                    msg.what = MainHandler.MSG_INT_REFRESH;
                    msg.obj = position;
                    mainHandler.sendMessage(msg);

                    try {
                        ExifInterface exifInterface = new ExifInterface(f.getAbsolutePath());
                        // The orientation computed in startCamera goes into the EXIF tag of the
                        // saved file.
                        exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "" + DrawableUtil.degreeToExifOrientation(pictureOrientation));
                        exifInterface.saveAttributes();
                    } catch (Throwable ignored) {
                        // 写入方向信息失败时继续处理
                    }

                    // Modes 3, 2 and 1 open the edge screen, the restore crop or the gif crop and
                    // return; the return skips the reset of takingPicture and the re-enabling of
                    // the shutter, which onActivityResult does when that screen comes back.
                    if (selected == 3) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(CameraActivity.this, ScrapEdgeActivity.class);
                                intent.putExtra("EXTRA_SCANPROCESS", sp);
                                startActivityForResult(intent, REQUEST_CODE_SCRAP_EDGE);
                            }
                        });
                        return;
                    } else if (selected == 2) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                intent.putExtra("scanProcess", sp);
                                intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.RESTORE.name());
                                startActivityForResult(intent, REQUEST_CODE_CROP);
                            }
                        });
                        return;
                    } else if (selected == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                intent.putExtra("scanProcess", sp);
                                intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.GIF.name());
                                startActivityForResult(intent, REQUEST_CODE_CROP_GIF);
                            }
                        });
                        return;
                    }

                    // Same decode, corner mapping, warp, A4 test, filter and save as in
                    // ImportTask.
                    float ratio = 1.0f;
                    Mat mat = null;
                    {
                        List<Float> listRatio = new ArrayList<Float>();
                        Bitmap originBitmap = DrawableUtil.decodeScaled(f.getAbsolutePath(), 1700, 2000, listRatio);
                        ScanImageUtil imageUtil = new ScanImageUtil();
                        mat = imageUtil.bitmapToMat(originBitmap);
                        ratio = listRatio.get(0);
                    }

                    boolean isA4 = false;
                    double[][] corners = null;
                    if (cutMask.getVisibility() == View.VISIBLE) {
                        corners = ScanImageUtil.detectCorners(mat);
                        AppLogger.logMessage("scanner", "ThreadTakePic--after getPoint, corners:" + corners + ",ratio:" + ratio);
                    }

                    if (corners != null && corners.length == 4) {
                        double[][] originCorners = new double[4][2];
                        for (int i = 0; i < corners.length; i++) {
                            originCorners[i][0] = corners[i][0] / ratio;
                            originCorners[i][1] = corners[i][1] / ratio;
                            AppLogger.logMessage("scanner", "originCorners[i]:" + originCorners[i][0] + "," + originCorners[i][1]);
                            AppLogger.logMessage("scanner", "corners[i]:" + corners[i][0] + "," + corners[i][1]);
                        }
                        sp.points = originCorners;
                    }

                    // 分析A4类型
                    if (corners != null && corners.length == 4) {
                        mat = ScanImageUtil.cropAndWarp(corners, mat);
                        float ratioCut = mat.width() * 1.0f / mat.height();
                        isA4 = ratioCut > 0.6570707f && ratioCut < 0.7570707f;
                        AppLogger.logMessage("scanner", "ratioCut: " + ratioCut + ",A4Ratio:0.7070707,isA4:" + isA4);
                    }

                    // No filter for gif and the recognition modes 5 to 9; the others get type 1
                    // for A4-shaped pages and 2 otherwise.
                    if (!(selected == 7 || selected == 6 || selected == 5 || selected == 8 || selected == 9 || selected == 1)) {
                        Filter filter = new Filter(isA4 ? 1 : 2);
                        ScanImageUtil.applyFilterByIndex(filter.type, mat);
                        sp.filter = filter;
                    }


                    // 生成图纸文件
                    File path = new File(FileUtil.getDir(".handle"), System.currentTimeMillis() + ".jpg");
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGRA);
                    ScanImageUtil.saveMat(mat, path.getAbsolutePath());
                    sp.setCrop(path.getAbsolutePath(), ratio);

                    msg = mainHandler.obtainMessage();
                    msg.what = MainHandler.MSG_INT_REFRESH;
                    msg.obj = position;
                    mainHandler.sendMessage(msg);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFirstPicTip();
                        }
                    });

                    // Only modes 4 to 9 store the record and start processing here; the
                    // recognition modes 5 to 9 use startActivityForResult, so
                    // REQUEST_CODE_RECOGNIZE can reload the strip.
                    if (selected == 4 || selected == 5 || selected == 6 || selected == 7 || selected == 8 || selected == 9) {
                        // 持久化到数据库
                        ScanDatabase scanDb = new ScanDatabase(CameraActivity.this);
                        scanDb.open();
                        scanDb.insert(sp);
                        scanDb.close();

                        // 启动处理服务
                        Intent intent = new Intent(CameraActivity.this, HandleService.class);
                        intent.putExtra("type", 1);
                        startService(intent);

                        final int scanId = sp.id;
                        if (selected == 5) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.OCR.name());
                                    startActivityForResult(intent, REQUEST_CODE_RECOGNIZE);
                                }
                            });
                        } else if (selected == 6) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.TABLE.name());
                                    startActivityForResult(intent, REQUEST_CODE_RECOGNIZE);
                                }
                            });
                        } else if (selected == 7 && selectedType instanceof CardResult) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.CARD.name());
                                    intent.putExtra(BDCardActivity.enumTypeExtraKey, ((CardResult) selectedType).kind.name());
                                    startActivityForResult(intent, REQUEST_CODE_RECOGNIZE);
                                }
                            });
                        } else if (selected == 8 && selectedType instanceof DocType) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.RECEIPT.name());
                                    intent.putExtra(BDReceiptActivity.extraEnumType, ((DocType) selectedType).kind.name());
                                    startActivityForResult(intent, REQUEST_CODE_RECOGNIZE);
                                }
                            });
                        } else if (selected == 9 && selectedType instanceof ObjectResult) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("EXTRA_INT_SCANPROCESS_ID", scanId);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.OBJECT.name());
                                    intent.putExtra(BDRecognizeActivity.EXTRA_ENUM_TYPE, ((ObjectResult) selectedType).kind.name());
                                    startActivityForResult(intent, REQUEST_CODE_RECOGNIZE);
                                }
                            });
                        }
                    }

                    msg = mainHandler.obtainMessage();
                    msg.what = MainHandler.MSG_INT_SCROLL;
                    msg.obj = position;
                    AppLogger.logMessage("scanner", "MSG_INT_REFRESH 1,position:" + selected);
                    mainHandler.sendMessage(msg);
                    // Enables the shutter again and restarts the preview, which stops when a
                    // picture is taken; reconnect regains the camera first.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                recordButton.setEnabled(true);
                                camera.reconnect();
                                camera.startPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure saves a crash report; takingPicture is still cleared below.
                    CrashHandler.getInstance();
                    String s = CrashHandler.buildCrashReport(CameraActivity.this, e);
                    CrashHandler.getInstance();
                    CrashHandler.saveCrashLog(s);
                    AppLogger.logException(AppLogger.errorTag, "", e);
                }
                takingPicture = false;
            }
        }
    }

    /**
     * Maps modes 0 to 4 to flash auto, on, off, torch and red-eye; an unsupported mode shows a
     * toast and leaves the flash as it was, and the parameters are pushed either way.
     * getSupportedFlashModes returns null on a camera without flash; the exception that follows is
     * caught, so nothing changes and no toast appears.
     */
    private void applyFlashMode(Camera camera, Camera.Parameters parameters, int flashMode) {
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        try {
            switch (flashMode) {
                case 0: // 闪光灯自动
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    } else {
                        ToastUtils.showToast(getString(com.obvetro.scanner.R.string.customtoast_not_support_auto_flash));
                    }
                    break;
                case 1: // 开启
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else {
                        ToastUtils.showToast(getString(com.obvetro.scanner.R.string.customtoast_not_support_flash_on));
                    }
                    break;
                case 2: // 关闭
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        ToastUtils.showToast(getString(com.obvetro.scanner.R.string.customtoast_not_support_flash_off));
                    }
                    break;
                case 3: // 补光
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        ToastUtils.showToast(getString(com.obvetro.scanner.R.string.customtoast_not_support_torch));
                    }
                    break;
                case 4: // 防红眼
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
                    } else {
                        ToastUtils.showToast(getString(com.obvetro.scanner.R.string.customtoast_not_support_redeye));
                    }
                    break;
                default:
                    break;
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    /**
     * Request codes for screens started from here; onActivityResult switches on them, and
     * REQUEST_ACTION_SETTINGS also tags the storage permission request.
     */
    private static final int REQUEST_CODE_ALBUM = 1;
    private static final int REQUEST_CODE_SCRAP_EDGE = 2;
    private static final int REQUEST_CODE_CROP = 3;
    private static final int REQUEST_ACTION_SETTINGS = 4;
    private static final int REQUEST_CODE_RECOGNIZE = 5;
    private static final int REQUEST_CODE_CROP_GIF = 6;

    // 证照
    private RelativeLayout previewLayout;
    private CutMask previewCutMask;

    private float previewScale = 1.0f;
    /**
     * Guarded by TextUtil.SYN_SAFE_TAKE: cleared when a capture starts and set again in
     * onPictureTaken.
     */
    private boolean canTakePicture = true;


    /**
     * Dialog showing the progress of the share and save chains; each chain dismisses it when done
     * or when there is nothing to do.
     */
    ProgressDialog loadingDialog;

    /**
     * Handles album picks, returns from the edge, crop and gif screens, recognition results and
     * the permission settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACTION_SETTINGS:
                PermissionHelper.onSettingsResult(this, requestCode);
                break;
            case REQUEST_CODE_ALBUM:

                // Album: a single pick is checked for mounted storage and positive image
                // dimensions, while multiple picks pass unchecked. The import runs on the executor
                // even when no path passed, in which case it does nothing.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // 获取返回的图片列表
                        List<ImageItem> selectedImages = (List<ImageItem>) data.getSerializableExtra("selections");
                        // Continues only for a non-null, non-empty selection list.
                        if (selectedImages != null && (selectedImages == null || selectedImages.size() > 0)) {
                            List<String> paths = new ArrayList<String>();

                            if (selectedImages.size() == 1) {
                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    String path = selectedImages.get(0).path;

                                    // 判断资源是否可用
                                    boolean legal = false;
                                    // Dimensions are read from the resolved path; zero or less
                                    // means the file cannot be used.
                                    String type = DrawableUtil.resolvePath(path);
                                    int width = DrawableUtil.getImageWidth(type);
                                    int height = DrawableUtil.getImageHeight(type);
                                    String message = null;

                                    if (width <= 0 || height <= 0) {
                                        legal = false;
                                        message = getString(com.obvetro.scanner.R.string.customtoast_wrongmediaformat);
                                    } else {
                                        legal = true;
                                    }
                                    if (legal) {
                                        paths.add(path);
                                    } else {
                                        ToastUtils.showToast(message);
                                    }

                                } else {
                                    ToastUtils.showToast(getString(com.obvetro.scanner.R.string.customtoast_sd_unmoun));
                                }
                            } else {
                                for (int i = 0; i < selectedImages.size(); ++i) {
                                    paths.add(selectedImages.get(i).path);
                                }
                            }
                            executor.execute(new ImportTask(paths));
                        }
                    }
                }
                break;
            case REQUEST_CODE_SCRAP_EDGE:
            case REQUEST_CODE_CROP:
            case REQUEST_CODE_CROP_GIF: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        ScanProcess sp = null;
                        // Crop results return the record as scanProcess; edge results return it as
                        // EXTRA_SCANPROCESS.
                        if (requestCode == REQUEST_CODE_CROP || requestCode == REQUEST_CODE_CROP_GIF) {
                            sp = (ScanProcess) data.getSerializableExtra("scanProcess");
                            boolean jumpToRestore = data.getBooleanExtra("jumpedToRestore", false);
                            // A crop screen may ask to switch mode: a restore result reopens as
                            // GIF, and a GIF result reopens as restore. Each reopens under its own
                            // mode's request code, so a further switch goes the other way again.
                            if (jumpToRestore) {
                                if (requestCode == REQUEST_CODE_CROP) {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", sp);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.GIF.name());
                                    startActivityForResult(intent, REQUEST_CODE_CROP_GIF);
                                } else if (requestCode == REQUEST_CODE_CROP_GIF) {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", sp);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.RESTORE.name());
                                    startActivityForResult(intent, REQUEST_CODE_CROP);
                                }
                            }
                            // A negative id means the record is not added; its files are deleted
                            // unless a mode switch just reopened the crop screen with the same
                            // record.
                            if (sp.id < 0) {
                                if (!jumpToRestore) {
                                    try {
                                        String originPath = sp.originPath;
                                        FileUtil.deleteFile(new File(originPath), true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        String cropPath = sp.cropPath;
                                        FileUtil.deleteFile(new File(cropPath), true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        String handlePath = sp.handlePath;
                                        FileUtil.deleteFile(new File(handlePath), true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                sp = null;
                            }
                        } else {
                            sp = (ScanProcess) data.getSerializableExtra("EXTRA_SCANPROCESS");
                        }
                        // Added only when no item in the strip has the same id; it is then
                        // scrolled into view, the first-picture tip may show and HandleService is
                        // started with type 1.
                        if (sp != null) {
                            boolean containsId = false;
                            for (int i = 0; i < picList.size(); ++i) {
                                if (picList.get(i).id == sp.id) {
                                    containsId = true;
                                    break;
                                }
                            }
                            if (!containsId) {
                                int position = picList.size();
                                picList.add(sp);
                                picAdapter.notifyItemInserted(position);
                                picRecycler.scrollToPosition(position);

                                showFirstPicTip();

                                emptyHint.setVisibility(picList.size() > 0 ? View.GONE : View.VISIBLE);

                                // 启动处理服务
                                Intent intent = new Intent(CameraActivity.this, HandleService.class);
                                intent.putExtra("type", 1);
                                startService(intent);
                            }
                        }
                    }
                }

                // Runs for every result of these three codes, cancel included: clears the capture
                // flag, enables the shutter and restarts the preview that TakePicTask left stopped
                // when it returned early.
                try {
                    takingPicture = false;
                    recordButton.setEnabled(true);
                    camera.reconnect();
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case REQUEST_CODE_RECOGNIZE: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Reloads the strip when the recognition screen reports handleOver or
                        // needRefresh.
                        boolean handleOver = data.getBooleanExtra("handleOver", false);
                        boolean needRefresh = data.getBooleanExtra("needRefresh", false);
                        if (needRefresh || handleOver) {
                            mainHandler.sendEmptyMessage(MainHandler.MSG_REFRESH_HANDLE);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request made with REQUEST_ACTION_SETTINGS is passed on to
        // PermissionHelper.
        if (requestCode == REQUEST_ACTION_SETTINGS) {
            PermissionHelper.onPermissionsResult(this, requestCode, permissions);
        }
    }

    /**
     * Decodes one thumbnail bounded by 100dp off the main thread, then shows it and sets the
     * progress bar if the holder still belongs to the same item.
     */
    final class ThumbnailLoader extends Thread {
        private PicAdapter.PicViewHolder holder;
        private ScanProcess item;
        private int dp100;
        private int thumbHeight;

        public ThumbnailLoader(PicAdapter.PicViewHolder holder, ScanProcess item) {
            this.holder = holder;
            this.item = item;
            this.dp100 = DeviceUtils.dpToPx(100);
            this.thumbHeight = dp100;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            String handlePath = item.handlePath;
            // The handled image is tried only while current; a non-empty cropPath then replaces
            // that bitmap, and the original is the fallback when both give nothing.
            if (!TextUtils.isEmpty(handlePath) && item.isHandleProcessCurrent()) {
                bitmap = DrawableUtil.decodeSampled(handlePath, dp100, thumbHeight);
            }
            String cropPath = item.cropPath;
            if (!TextUtils.isEmpty(cropPath)) {
                bitmap = DrawableUtil.decodeSampled(cropPath, dp100, thumbHeight);
            }
            if (bitmap == null) {
                bitmap = DrawableUtil.decodeSampled(item.originPath, dp100, thumbHeight);
            }

            final Bitmap finalBitmap = bitmap;
            // Stale check: a rebound holder carries a newer loader in its tag, and a different
            // item id there discards this result.
            ThumbnailLoader holderTag = (ThumbnailLoader) holder.thumb.getTag();
            if (holderTag != null && item.id != holderTag.item.id) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalBitmap != null) {
                        // The progress bar stays visible only while neither the crop nor the
                        // handle path resolves and the item is still processing; with no bitmap it
                        // is hidden.
                        boolean isMarkCurrent = false;
                        {
                            String path = item.cropPath;
                            if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(DrawableUtil.resolvePath(path))) {
                                isMarkCurrent = true;
                            }
                        }
                        {
                            String path = item.handlePath;
                            if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(DrawableUtil.resolvePath(path))) {
                                isMarkCurrent = true;
                            }
                        }
                        if (!item.isProcessing()) {
                            isMarkCurrent = true;
                        }
                        holder.progressBar.setVisibility(isMarkCurrent ? View.GONE : View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    holder.thumb.setImageBitmap(finalBitmap);
                }
            });
        }
    }

    /**
     * Strip contents in display order, owned by the main thread; worker tasks post their additions
     * through runOnUiThread and read it for positions and for the share and save chains.
     */
    List<ScanProcess> picList = new ArrayList<ScanProcess>();

    /**
     * Title bar parameters, kept so startCamera can subtract the height chosen in onCreate.
     */
    private ViewGroup.LayoutParams titleLayoutParams;
    /**
     * First-picture hint popup; dismissed on reload and when all pictures are removed.
     */
    PopupWindow popup;


    /**
     * Shows the hint popup once, just above the strip's left edge, when the first picture arrives
     * after an empty start.
     */
    private void showFirstPicTip() {
        try {
            if (picList.size() > 0 && showTipPending) {
                showTipPending = false;
                View inflate = View.inflate(CameraActivity.this, R.layout.popup_camera, null);

                TextView tv = (TextView) inflate.findViewById(R.id.tv);
                tv.setTextSize(13);
                GradientDrawable be_hint = DrawableUtil.roundRect(0xffffffff, DeviceUtils.dpToPx(5));
                CompatUtil.setViewBackground(tv, be_hint);

                popup = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 0xffffff has alpha 0, so the popup's background is fully transparent.
                popup.setBackgroundDrawable(new ColorDrawable(0xffffff));

                int[] location = new int[2];
                picRecycler.getLocationInWindow(location);
                final int xOff = location[0];
                // Measured without constraints to get its height before it is shown.
                inflate.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                final int heightInner = inflate.getMeasuredHeight();
                // Example: strip top at y = 1500, popup height 120 px, density 3: yOff = 1500 −
                // 120 − 15 = 1365.
                final int yOff = location[1] - heightInner - DeviceUtils.dpToPx(5);
                popup.showAtLocation(picRecycler, Gravity.LEFT | Gravity.TOP, xOff, yOff);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the save chain at position 0 with the progress dialog shown; an empty strip gives a
     * toast and closes the dialog.
     */
    private void saveAllToAlbum() {
        loadingDialog.setHintView(getString(com.obvetro.scanner.R.string.camera_preparing));
        loadingDialog.show();
        List<ScanProcess> pics = picList;
        if (pics != null && pics.size() > 0) {
            Message newMsg = mainHandler.obtainMessage();
            newMsg.what = MainHandler.MSG_SAVE_COMPLETE;
            newMsg.obj = 0;
            mainHandler.sendMessage(newMsg);
            return;
        }
        ToastUtils.showToast(getString(com.obvetro.scanner.R.string.customtoast_no_pic));
        loadingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.obvetro.scanner.R.id.iv_delete: {
                // After confirmation, deleteAll clears the stored scans, then the strip is emptied
                // and the hint popup closed.
                WarningDialog warningDialog = new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_remove_all_pic), getString(com.obvetro.scanner.R.string.warning_ok), getString(com.obvetro.scanner.R.string.warning_cancel));
                warningDialog.show();
                warningDialog.listener = new WarningDialog.ButtonCallback() {
                    @Override
                    public void onConfirm() {
                        ScanDatabase scanDb = new ScanDatabase(CameraActivity.this);
                        scanDb.open();
                        scanDb.deleteAll();
                        scanDb.close();
                        picList.clear();
                        picAdapter.notifyDataSetChanged();
                        emptyHint.setVisibility(View.VISIBLE);

                        if (popup != null && popup.isShowing()) {
                            popup.dismiss();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };
            }
            break;
            case R.id.iv_dir: {
                Intent intent = new Intent(this, FolderActivity.class);
                // The folder screen starts from the current folder id.
                intent.putExtra("EXTRA_INT_PARENTID", dirId);
                startActivity(intent);
            }
            break;
            case com.obvetro.scanner.R.id.ll_gallery: {
                // Same checks as the shutter: no import in id-photo mode, and modes 7 to 9 need a
                // chosen type first.
                int selected = pagerSlider.getSelectedPosition();
                if (selected == 0) {
                    new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_hint_click_idphoto), getString(com.obvetro.scanner.R.string.warning_i_know), "").show();
                    return;
                } else if (selected == 7 && (cardAdapter == null || (cardAdapter != null && cardAdapter.selectedIndex == -1))) {
                    new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_hint_choose_card_type), getString(com.obvetro.scanner.R.string.warning_i_know), "").show();
                    return;
                } else if (selected == 8 && (invoiceAdapter == null || (invoiceAdapter != null && invoiceAdapter.selectedIndex == -1))) {
                    new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_hint_choose_card_type), getString(com.obvetro.scanner.R.string.warning_i_know), "").show();
                    return;
                } else if (selected == 9 && (objectAdapter == null || (objectAdapter != null && objectAdapter.selectedIndex == -1))) {
                    new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_hint_choose_card_type), getString(com.obvetro.scanner.R.string.warning_i_know), "").show();
                    return;
                }
                // selectCount is 1 for modes 3 and 4 and 0 for every other mode that gets here;
                // the album screen reads it.
                int selectCount = selected == 5 || selected == 6 || selected == 7 || selected == 8 || selected == 9 || selected == 2 || selected == 1 ? 0 : 1;
                Intent intent = new Intent(CameraActivity.this, AlbumActivity.class);
                intent.putExtra("selectCount", selectCount);
                startActivityForResult(intent, REQUEST_CODE_ALBUM);
            }
            break;
            case com.obvetro.scanner.R.id.rl_cut:
                // Toggles the cut icon; while it is selected the overlay is hidden, which also
                // stops live detection and skips corner detection on new images.
                cutIcon.setSelected(!cutIcon.isSelected());
                cutMask.setVisibility(cutIcon.isSelected() ? View.GONE : View.VISIBLE);
                break;
            case com.obvetro.scanner.R.id.rl_flash: {
                // This button flips only between auto (0) and off (2); the new mode is applied to
                // freshly fetched parameters, and startCamera reapplies flashMode on each restart.
                flashIcon.setSelected(!flashIcon.isSelected());
                switch (flashMode) {
                    case 0:
                        flashMode = 2;
                        applyFlashMode(camera, camera.getParameters(), flashMode);
                        break;
                    case 2:
                        flashMode = 0;
                        applyFlashMode(camera, camera.getParameters(), flashMode);
                        break;
                }
            }
            break;
            case com.obvetro.scanner.R.id.ll_more:
                // Menu texts and icons are index-aligned; cancel has icon 0.
                List<Integer> listMore = new ArrayList<Integer>();
                listMore.add(com.obvetro.scanner.R.string.complete_share);
                listMore.add(com.obvetro.scanner.R.string.complete_save_to_album);
                listMore.add(com.obvetro.scanner.R.string.complete_jigsaw);
                listMore.add(com.obvetro.scanner.R.string.complete_clear_pic);
                listMore.add(com.obvetro.scanner.R.string.warning_cancel);

                List<Integer> listIcon = new ArrayList<Integer>();
                listIcon.add(com.obvetro.scanner.R.drawable.complete_share);
                listIcon.add(com.obvetro.scanner.R.drawable.complete_save);
                listIcon.add(com.obvetro.scanner.R.drawable.complete_puzzle);
                listIcon.add(com.obvetro.scanner.R.drawable.complete_clear);
                listIcon.add(0);

                CompleteDialog completeDialog = new CompleteDialog(this, listMore, listIcon);
                completeDialog.listener = new CompleteDialog.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int resId) {
                        switch (resId) {
                            case com.obvetro.scanner.R.string.complete_share: {
                                List<Integer> listMore = new ArrayList<Integer>();
                                listMore.add(com.obvetro.scanner.R.string.share_as_pdf);
                                listMore.add(com.obvetro.scanner.R.string.share_as_zip);
                                listMore.add(com.obvetro.scanner.R.string.share_as_pic);
                                listMore.add(com.obvetro.scanner.R.string.warning_cancel);

                                List<Integer> listIcon = new ArrayList<Integer>();
                                listIcon.add(com.obvetro.scanner.R.drawable.share_pdf);
                                listIcon.add(com.obvetro.scanner.R.drawable.share_zip);
                                listIcon.add(com.obvetro.scanner.R.drawable.share_photo);
                                listIcon.add(0);
                                ShareDialog2 dialog = new ShareDialog2(CameraActivity.this, listMore, listIcon, false);
                                dialog.listener = new ShareDialog2.OnOptionSelectedListener() {
                                    @Override
                                    public void onOptionSelected(int resId, ShareDialog2.ReduceConfig config) {
                                        switch (resId) {
                                            case com.obvetro.scanner.R.string.share_as_pic:
                                            case com.obvetro.scanner.R.string.share_as_zip:
                                            case com.obvetro.scanner.R.string.share_as_pdf:
                                                loadingDialog.setHintView(getString(com.obvetro.scanner.R.string.camera_preparing));
                                                loadingDialog.show();
                                                if (picList != null && picList.size() > 0) {
                                                    Message newMsg = mainHandler.obtainMessage();
                                                    newMsg.what = MainHandler.MSG_CLOUD_COMPLETE;
                                                    Bundle mBundle = new Bundle();
                                                    mBundle.putInt("position", 0);
                                                    mBundle.putString("quality", config.preset.name());
                                                    if (resId == com.obvetro.scanner.R.string.share_as_pdf) {
                                                        mBundle.putString("process", MainHandler.ProcessType.PDF.name());
                                                    } else if (resId == com.obvetro.scanner.R.string.share_as_pic) {
                                                        mBundle.putString("process", MainHandler.ProcessType.IMGS.name());
                                                    } else if (resId == com.obvetro.scanner.R.string.share_as_zip) {
                                                        mBundle.putString("process", MainHandler.ProcessType.ZIP.name());
                                                    }
                                                    newMsg.setData(mBundle);
                                                    newMsg.obj = new ArrayList<File>();
                                                    mainHandler.sendMessage(newMsg);
                                                } else {
                                                    ToastUtils.showToast(getString(com.obvetro.scanner.R.string.customtoast_no_pic));
                                                    loadingDialog.dismiss();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                                dialog.show();
                            }
                            break;
                            case com.obvetro.scanner.R.string.complete_save_to_album: {
                                final String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                                // PermissionHelper is given the save step as a runnable together
                                // with both storage permissions.
                                PermissionHelper.requestPermissions(CameraActivity.this, REQUEST_ACTION_SETTINGS, new Runnable() {
                                    @Override
                                    public void run() {
                                        // When the watermark tip applies, its dialog is shown
                                        // first, and both of its buttons go on to save.
                                        if (AppUtils2.shouldShowWatermarkTip()) {
                                            final RemoveWatermarkDialog dialog = new RemoveWatermarkDialog(CameraActivity.this);
                                            dialog.show();
                                            dialog.listener = new RemoveWatermarkDialog.RemoveWatermarkListener() {
                                                @Override
                                                public void onMemberUpgrade() {
                                                    saveAllToAlbum();
                                                }

                                                @Override
                                                public void onClose() {
                                                    saveAllToAlbum();
                                                }
                                            };
                                            return;
                                        }
                                        saveAllToAlbum();
                                    }
                                }, null, permissions
                                );
                            }
                            break;
                            case com.obvetro.scanner.R.string.complete_clear_pic: {
                                WarningDialog warningDialog = new WarningDialog(CameraActivity.this, "", getString(com.obvetro.scanner.R.string.warning_del_all_pic_in_workspace), getString(com.obvetro.scanner.R.string.warning_ok), getString(com.obvetro.scanner.R.string.warning_cancel));
                                warningDialog.show();
                                warningDialog.listener = new WarningDialog.ButtonCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // Deletes each record in the strip by id, where the delete
                                        // button calls deleteAll instead.
                                        ScanDatabase scanDb = new ScanDatabase(CameraActivity.this);
                                        scanDb.open();
                                        for (int i = 0; i < picList.size(); ++i) {
                                            scanDb.delete(picList.get(i).id);
                                        }
                                        scanDb.close();
                                        picList.clear();
                                        picAdapter.notifyDataSetChanged();
                                        int viewVisibility = picList.size() > 0 ? View.GONE : View.VISIBLE;
                                        emptyHint.setVisibility(viewVisibility);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                };
                            }
                            break;
                            case com.obvetro.scanner.R.string.complete_jigsaw: {
                                // Passes the ids of all strip items, in display order, together
                                // with the folder id.
                                ArrayList<Integer> list = new ArrayList<Integer>();
                                for (int i = 0; i < picList.size(); ++i) {
                                    list.add(picList.get(i).id);
                                }
                                Intent intent = new Intent(CameraActivity.this, PuzzleActivity.class);
                                intent.putExtra("EXTRA_INT_DIR_ID", dirId);
                                intent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS", list);
                                startActivity(intent);
                            }
                            break;
                        }
                    }
                };
                completeDialog.show();
                break;
            case com.obvetro.scanner.R.id.ll_selectType:
                // A tap on the chip reopens the type grid for modes 7 to 9.
                int pos = pagerSlider.getSelectedPosition();
                if (pos == 7 || pos == 8 || pos == 9) {
                    selectTypeLayout.setVisibility(View.GONE);
                    cardLayout.setVisibility(View.VISIBLE);
                    setupCardPanel();
                }
                break;
            case com.obvetro.scanner.R.id.rl_vip: {
                Intent intent = new Intent(CameraActivity.this, MemberActivity.class);
                // Opens the VIP screen with SELF_RECHARGE as the order source.
                intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.SELF_RECHARGE.name());
                startActivity(intent);
            }
            break;
            case com.obvetro.scanner.R.id.rl_preview:
                break;
            case com.obvetro.scanner.R.id.rl_wo: {
                Intent intent = new Intent(CameraActivity.this, WoActivity.class);
                startActivity(intent);
            }
            break;
            default:
        }
    }

    /**
     * Adds no offsets to strip items.
     */
    public final class EmptySpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        }
    }

    /**
     * Offsets for the three-column id-photo grid: outer columns get a larger outer margin and a
     * negative inner one, so all three cells lose the same width.
     */
    public final class PhotoSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spaceSize = DeviceUtils.dpToPx(5f);
        private int spaceSize2 = DeviceUtils.dpToPx(0f);
        private int spaceSizeHalf2;
        private int spaceSizeHalf;

        public PhotoSpacingDecoration() {
            // Example at density 3: spaceSize 15 and spaceSize2 0 give spaceSizeHalf2 = (0 − 15)/3
            // = −5 and spaceSizeHalf = 15/3 = 5. The columns then get 15 + (−5), 5 + 5 and −5 +
            // 15: 10 px each.
            this.spaceSizeHalf2 = (int) ((spaceSize2 * 2 - spaceSize) / 3.0f);
            this.spaceSizeHalf = (int) ((spaceSize + spaceSize2) / 3.0f);
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {

            int currPos = parent.getChildAdapterPosition(view);
            picAdapter.getItemViewType(currPos);

            GridLayoutManager layoutmanager = (GridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutmanager.getSpanCount();
            int position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();
            // Last row: when the count fills whole rows, the final spanCount positions; otherwise
            // positions from the start of the partial row. Example: 7 items in 3 columns gives
            // positions 6 and up; 3 items gives all of them.
            boolean b = (((itemCount % spanCount == 0) && (itemCount - position <= spanCount))
                    ||
                    ((itemCount % spanCount != 0) && (position >= ((itemCount / spanCount) * spanCount)))
            ) ? true : false;
            // The first row gets no top offset; later rows and the last row use spaceSize2, which
            // is 0 here.
            boolean b2 = (position < spanCount) ? true : false;
            int currTop2;
            if (b2) {
                currTop2 = 0;
            } else {
                currTop2 = spaceSize2;
            }

            int currBottom = b ? spaceSize2 : 0;
            //得到view的在列数中位置，如0，1，2
            int column = position % spanCount;
            if (column == 0) {
                rect.set(spaceSize, currTop2, spaceSizeHalf2, currBottom);
            } else if (column == 1) {
                rect.set(spaceSizeHalf, currTop2, spaceSizeHalf, currBottom);
            } else if (column == 2) {
                rect.set(spaceSizeHalf2, currTop2, spaceSize, currBottom);
            }

        }
    }
}
