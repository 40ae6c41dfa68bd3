/*
 * Displays a document's scanned pages in a horizontal pager and lets the user edit the page on
 * screen: crop, rotate, filter, adjust, sign, watermark and recognition. It also saves or shares
 * that page as images, a ZIP or a PDF. onCreate loads the ScanProcess list from ScanDatabase and
 * positions the pager on the requested id. Each click handler then takes the first visible adapter
 * position as the current page, does slow work on a worker thread or the two-thread executor, and
 * posts view updates back with runOnUiThread. Edits are written to the database, refreshed in the
 * adapter and recorded in hasChanged, which onBackPressed turns into a broadcast. Rendering that
 * temporarily swaps a page's filter or adjustments, or stores a new preview, runs under the shared
 * TextUtil.SYN_ISOVER lock.
 */
package com.obvetro.scanner.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lowagie.text.PageSize;
import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.Adjust;
import com.obvetro.scanner.model.CardResult;
import com.obvetro.scanner.model.DocType;
import com.obvetro.scanner.model.Filter;
import com.obvetro.scanner.model.ObjectResult;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.FilterFactory;
import com.obvetro.scanner.util.JpegUtil;
import com.obvetro.scanner.util.PdfExporter;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.CloudApi.VipFeature;
import com.obvetro.scanner.util.ZipFolder;
import com.obvetro.scanner.widget.AdjustDismissListener;
import com.obvetro.scanner.widget.AdjustConfirmListener;
import com.obvetro.scanner.widget.AdjustPopup;
import com.obvetro.scanner.widget.AdjustSeekListener;
import com.obvetro.scanner.widget.CardTypeDialog;
import com.obvetro.scanner.widget.CompleteDialog;
import com.obvetro.scanner.widget.FilterDialog;
import com.obvetro.scanner.widget.IVCrop;
import com.obvetro.scanner.widget.IVProgressBar;
import com.obvetro.scanner.widget.PageRecyclerViewH;
import com.obvetro.scanner.widget.ReceiptTypeDialog;
import com.obvetro.scanner.widget.RecognizeTypeDialog;
import com.obvetro.scanner.widget.RemoveWatermarkDialog;
import com.obvetro.scanner.widget.ShareDialog2;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.zoom.PhotoScale;
import com.obvetro.scanner.widget.zoom.PhotoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.json.JSONArray;

/**
 * Screen for viewing and editing saved scan pages one at a time. The page list, the pager adapter
 * and the worker threads all share the field state below and are all inner classes of this
 * activity.
 */
public class HandleActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Fixed pool of two worker threads that decodes pages for the adapter and runs rotation and
     * share jobs. Bind jobs and user actions queue behind each other on it. It is shut down in
     * onDestroy.
     */
    private ExecutorService executor;
    /**
     * Receives the message that onReceive posts after a successful payment, and restarts the OCR
     * quota count on the main thread.
     */
    private ActivityHandler uiHandler;
    /**
     * Registered on the application context in onCreate and unregistered in onDestroy; null until
     * registration and after unregistering.
     */
    private ActionReceiver actionReceiver;
    /**
     * Pages shown by the pager; an adapter position is an index into this list, so removals must
     * be mirrored with notifyItemRemoved.
     */
    List<ScanProcess> scanProcesses;
    /**
     * Set by any edit, rotation, deletion or returned result that changed a page; read by
     * onBackPressed to decide whether to broadcast ACTION_HAS_HANDLED.
     */
    private boolean hasChanged = false;
    PageRecyclerViewH pageRecycler;
    private HandlePagerAdapter pageAdapter;
    private IVCrop cropView;
    private GPUImageView gpuImageView;
    private IVProgressBar progressBar;
    /**
     * Screen size in pixels, read once in onCreate and used to fit the crop view, the adjust
     * preview and the decoded page thumbnails.
     */
    int screenWidth;
    int screenHeight;
    private TextView pageIndicator;
    private LinearLayoutManager layoutManager;
    private LinearLayout topMenu;
    private LinearLayout cropMenu;
    private ImageView okIcon;
    private ImageView cutIcon;
    /**
     * Remaining OCR count, written by CountThread on its own thread and reset to 0 when a
     * recognition screen reports handleOver.
     */
    private int quota;

    static {
        // Runs once, when the class is initialised and before any instance exists, loading the
        // native library named opencv_java4; an Exception thrown here is printed and logged
        // instead of propagating.
        try {
            System.loadLibrary("opencv_java4");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }
    }

    /**
     * Builds the page list, positions the pager and wires every toolbar button. The "origin" extra
     * selects the source: when it names FolderActivity, only the pages of folder dirId are
     * queried; otherwise all pages are queried. The "id" extra picks the page to open first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle);
        Intent intent = getIntent();
        // Folder id used only when the caller is FolderActivity; defaults to 0 when absent.
        int dirId = intent.getIntExtra("dirId", 0);
        String tag = intent.getStringExtra("origin");
        ScanDatabase db = new ScanDatabase(this);
        db.open();
        if (tag.equals(FolderActivity.class.getName())) {
            scanProcesses = db.queryByDir(dirId, false);
        } else {
            scanProcesses = db.queryAll();
        }

        // -1 means no page was requested, so indexTemp stays 0 and the pager opens on the first
        // page; an id that is not found also leaves it at 0. For ids [7, 9, 12] and id 9 the loop
        // stops at index 1.
        int scanProcessId = intent.getIntExtra("id", -1);
        int indexTemp = 0;
        if (scanProcessId != -1 && scanProcesses != null) {
            for (int i = 0; i < scanProcesses.size(); i++) {
                ScanProcess sp = scanProcesses.get(i);
                if (sp.id == scanProcessId) {
                    indexTemp = i;
                    break;
                }
            }
        }
        // Copied into a final local so the page-change listener and indicator text below can use
        // it.
        final int index = indexTemp;
        // The database is closed before the empty check so that the early finish below does not
        // leave it open.
        db.close();

        // With no pages, the screen finishes before the executor, the receiver or any view is set
        // up, which is why onDestroy checks both for null.
        if (scanProcesses == null || scanProcesses.size() <= 0) {
            ToastUtils.showToast(getString(R.string.customtoast_no_data));
            finish();
            return;
        }

        screenWidth = DeviceUtils.getScreenWidth();
        screenHeight = DeviceUtils.getScreenHeight();

        // Two threads are enough to decode neighbouring pages while another job runs; all
        // submitted jobs share this one queue.
        executor = Executors.newFixedThreadPool(2);
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MemberActivity.actionPaySuc);
        // Listens for the payment-success action so the OCR quota is recounted after the user buys
        // membership elsewhere.
        getApplicationContext().registerReceiver(actionReceiver, filter);
        uiHandler = new ActivityHandler(this);

        gpuImageView = (GPUImageView) findViewById(R.id.gpuimage);
        // The GPU preview and the crop view stay hidden until the adjust or cut action shows them
        // over the pager.
        gpuImageView.setVisibility(View.GONE);
        cropView = (IVCrop) findViewById(R.id.cropIV);
        cropView.setVisibility(View.GONE);

        pageRecycler = (PageRecyclerViewH) findViewById(R.id.pageRecyclerViewH);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pageAdapter = new HandlePagerAdapter();
        pageRecycler.setAdapter(pageAdapter);
        pageRecycler.setLayoutManager(layoutManager);
        // scrollToPosition moves the layout and setCurrentItem tells the custom pager the same
        // index, which the adapter later compares against when deciding whether a decoded image is
        // still worth showing.
        pageRecycler.scrollToPosition(index);
        pageRecycler.setCurrentItem(index);
        pageRecycler.setCustomListener(new PageRecyclerViewH.CustomListener() {
            @Override
            public final void onPageChange(int currentPage) {
                // Shows the page number 1-based against the list size, e.g. page index 2 of five
                // pages reads "3/5"; the size is read on each change, so deletions are reflected.
                pageIndicator.setText((currentPage + 1) + "/" + scanProcesses.size());
            }

            @Override
            public final void onLoadMore(boolean isPre) {

            }
        });
        pageIndicator = (TextView) findViewById(R.id.tv_dot);
        if (scanProcesses.size() <= 0) {
            pageIndicator.setVisibility(View.INVISIBLE);
        } else {
            // Starts the indicator on the requested page, with the same 1-based text as the
            // page-change listener.
            pageIndicator.setText((index + 1) + "/" + scanProcesses.size());
        }

        topMenu = (LinearLayout) findViewById(R.id.ll_menu1);
        cropMenu = (LinearLayout) findViewById(R.id.ll_menu2);
        cropMenu.setVisibility(View.GONE);
        ImageView icon = (ImageView) findViewById(R.id.iv_return);
        // Each toolbar icon gets a state drawable built from one colour value and the same image
        // for both states, so only the colour distinguishes the pressed look.
        StateListDrawable stateListDrawable = DrawableUtil.createStateDrawable(0xFFFFFF, R.drawable.handle_return, R.drawable.handle_return);
        icon.setImageDrawable(stateListDrawable);
        icon.setOnClickListener(this);

        okIcon = (ImageView) findViewById(R.id.iv_ok);
        stateListDrawable = DrawableUtil.createStateDrawable(0xFFFFFF, R.drawable.handle_ok, R.drawable.handle_ok);
        okIcon.setImageDrawable(stateListDrawable);
        okIcon.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.iv_close);
        stateListDrawable = DrawableUtil.createStateDrawable(0xFFFFFF, R.drawable.camera_close, R.drawable.camera_close);
        icon.setImageDrawable(stateListDrawable);
        icon.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.iv_rotate);
        stateListDrawable = DrawableUtil.createStateDrawable(0xFFFFFF, R.drawable.handle_rotate, R.drawable.handle_rotate);
        icon.setImageDrawable(stateListDrawable);
        icon.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.iv_share);
        stateListDrawable = DrawableUtil.createStateDrawable(0xFFFFFF, R.drawable.handle_share, R.drawable.handle_share);
        icon.setImageDrawable(stateListDrawable);
        icon.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.iv_save);
        stateListDrawable = DrawableUtil.createStateDrawable(0xFFFFFF, R.drawable.handle_save, R.drawable.handle_save);
        icon.setImageDrawable(stateListDrawable);
        icon.setOnClickListener(this);

        cutIcon = (ImageView) findViewById(R.id.iv_cut);
        stateListDrawable = DrawableUtil.createStateDrawable(0xFFFFFF, R.drawable.handle_cut, R.drawable.handle_cut);
        cutIcon.setImageDrawable(stateListDrawable);
        TextView tv1 = (TextView) findViewById(R.id.tv_cut);
        // Label colours switch between two alpha levels of white on the pressed state, matching
        // the icon state drawables.
        tv1.setTextColor(DrawableUtil.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed));
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_cut);
        ll.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.iv_filter);
        stateListDrawable = DrawableUtil.createStateDrawable(0x88FFFFFF, R.drawable.handle_filter, R.drawable.handle_filter);
        icon.setImageDrawable(stateListDrawable);
        TextView tv2 = (TextView) findViewById(R.id.tv_filter);
        tv2.setTextColor(DrawableUtil.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed));
        ll = (LinearLayout) findViewById(R.id.ll_filter);
        ll.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.iv_adjust);
        stateListDrawable = DrawableUtil.createStateDrawable(0x88FFFFFF, R.drawable.handle_adjust, R.drawable.handle_adjust);
        icon.setImageDrawable(stateListDrawable);
        TextView tv3 = (TextView) findViewById(R.id.tv_adjust);
        tv3.setTextColor(DrawableUtil.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed));
        ll = (LinearLayout) findViewById(R.id.ll_adjust);
        ll.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.iv_sign);
        stateListDrawable = DrawableUtil.createStateDrawable(0x88FFFFFF, R.drawable.handle_signature, R.drawable.handle_signature);
        icon.setImageDrawable(stateListDrawable);
        TextView tv4 = (TextView) findViewById(R.id.tv_sign);
        tv4.setTextColor(DrawableUtil.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed));
        ll = (LinearLayout) findViewById(R.id.ll_sign);
        ll.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.iv_water);
        stateListDrawable = DrawableUtil.createStateDrawable(0x88FFFFFF, R.drawable.handle_watermark, R.drawable.handle_watermark);
        icon.setImageDrawable(stateListDrawable);
        TextView tv5 = (TextView) findViewById(R.id.tv_water);
        tv5.setTextColor(DrawableUtil.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed));
        ll = (LinearLayout) findViewById(R.id.ll_water);
        ll.setOnClickListener(this);

        icon = (ImageView) findViewById(R.id.iv_ocr);
        stateListDrawable = DrawableUtil.createStateDrawable(0x88FFFFFF, R.drawable.handle_ocr, R.drawable.handle_ocr);
        icon.setImageDrawable(stateListDrawable);
        // The membership badge on the OCR item is always shown here; the quota count is started
        // alongside it and stored in quota when the thread finishes.
        icon = (ImageView) findViewById(R.id.iv_vipocr);
        icon.setVisibility(View.VISIBLE);
        // Fetches the remaining OCR count in the background; quota holds its previous value (0 at
        // start) until the thread writes the new count.
        CountThread countThread = new CountThread();
        countThread.start();
        TextView tv6 = (TextView) findViewById(R.id.tv_ocr);
        tv6.setTextColor(DrawableUtil.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed));
        ll = (LinearLayout) findViewById(R.id.ll_ocr);
        ll.setOnClickListener(this);

        progressBar = (IVProgressBar) findViewById(R.id.customPb);
        progressBar.setVisibility(View.GONE);

        // On xxhdpi devices the six menu labels use 12sp instead of 13sp.
        boolean showSmall = DeviceUtils.isXxhdpi();
        tv1.setTextSize(showSmall ? 12 : 13);
        tv6.setTextSize(showSmall ? 12 : 13);
        tv4.setTextSize(showSmall ? 12 : 13);
        tv5.setTextSize(showSmall ? 12 : 13);
        tv2.setTextSize(showSmall ? 12 : 13);
        tv3.setTextSize(showSmall ? 12 : 13);
    }

    /**
     * Also reached from the close button and from deleting the last page. The broadcast lets other
     * screens reload only when this screen actually changed data, and the screen finishes in
     * either case.
     */
    @Override
    public void onBackPressed() {
        if (hasChanged) {
            Intent intent = new Intent();
            intent.setAction("ACTION_HAS_HANDLED");
            sendBroadcast(intent);
        }
        finish();
    }

    /**
     * Request code 4 belongs to the permission settings flow and is handed to PermissionHelper
     * whatever the result code. Every other code is ignored unless the result is RESULT_OK. Code 0
     * returns from AddSignActivity and 2 from AddWaterActivity. Codes 1, 3, 5, 6 and 7 come from
     * BDCropActivity in text, table, card, receipt and object mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                PermissionHelper.onSettingsResult(this, requestCode);
                return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 0: {
                hasChanged = true;
                // The returning page is assumed to be the one still first visible; an index
                // outside the list means the pager changed and the result is dropped.
                int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0 || index > scanProcesses.size() - 1) {
                    return;
                }
                ScanProcess sp = scanProcesses.get(index);
                ScanDatabase db = new ScanDatabase(this);
                db.open();
                // The signing screen writes to the database, so the fresh crop path and signature
                // list are read back by id rather than taken from the intent.
                ScanProcess sp2 = db.queryProcess(scanProcesses.get(index).id);
                String crop = sp2.cropPath;
                // An empty crop path leaves the in-memory page untouched, but the item is still
                // redrawn below.
                if (!TextUtils.isEmpty(crop)) {
                    sp.setCrop(crop, sp.cropAngle);
                    sp.signs = sp2.signs;
                }
                db.close();
                pageAdapter.notifyItemChanged(index);
            }
            break;
            case 1: {
                if (data == null) {
                    return;
                }
                boolean handleOver = data.getBooleanExtra("handleOver", false);
                // handleOver means the recognition used up quota, so the cached count is zeroed
                // and recounted in the background.
                if (handleOver) {
                    quota = 0;
                    CountThread countThread = new CountThread();
                    countThread.start();
                }
                boolean needRefresh = data.getBooleanExtra("needRefresh", false);
                // Either flag means the page was re-cropped or re-recognised; the returned
                // ScanProcess supplies the new corners, crop file and OCR text, and a missing
                // extra only marks the data as changed.
                if (needRefresh || handleOver) {
                    ScanProcess bdcDealedProc = (ScanProcess) data.getSerializableExtra("scanProcess");
                    int e = layoutManager.findFirstVisibleItemPosition();
                    if (e >= 0 && e <= scanProcesses.size() - 1) {
                        if (bdcDealedProc != null) {
                            ScanProcess sp = scanProcesses.get(e);
                            sp.points = bdcDealedProc.getPoints();
                            // The crop path and its stored value are copied as a pair so the page
                            // keeps the value that matches the crop file.
                            sp.setCrop(bdcDealedProc.cropPath, bdcDealedProc.cropAngle);
                            sp.setOcrJson(bdcDealedProc.ocrContent);
                            pageAdapter.notifyItemChanged(e);
                        }
                    }
                    hasChanged = true;
                }
            }
            break;
            case 2: {
                hasChanged = true;
                int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0 || index > scanProcesses.size() - 1) {
                    return;
                }
                ScanProcess sp = scanProcesses.get(index);
                ScanDatabase db = new ScanDatabase(this);
                db.open();
                ScanProcess sp2 = db.queryProcess(scanProcesses.get(index).id);
                // Only the handle (rendered) path comes back from the watermark screen; the page's
                // existing handleScale is kept.
                String handlePath = sp2.handlePath;
                if (!TextUtils.isEmpty(handlePath)) {
                    sp.setHandlePath(handlePath, false, sp.handleScale);
                }
                db.close();
                pageAdapter.notifyItemChanged(index);
            }
            break;
            case 3:
            case 5:
            case 6:
            // Table, card, receipt and object recognition share one path: like code 1 they copy
            // the corners and crop, but they take sourceUrl instead of OCR text and do not reset
            // quota.
            case 7: {
                if (data == null) {
                    return;
                }
                boolean handleOver = data.getBooleanExtra("handleOver", false);
                boolean needRefresh = data.getBooleanExtra("needRefresh", false);
                if (needRefresh || handleOver) {
                    ScanProcess bdcDealedProc = (ScanProcess) data.getSerializableExtra("scanProcess");
                    int e = layoutManager.findFirstVisibleItemPosition();
                    if (e >= 0 && e <= scanProcesses.size() - 1) {
                        if (bdcDealedProc != null) {
                            ScanProcess sp = scanProcesses.get(e);
                            sp.points = bdcDealedProc.getPoints();
                            sp.setCrop(bdcDealedProc.cropPath, bdcDealedProc.cropAngle);
                            sp.sourceUrl = bdcDealedProc.sourceUrl;
                            pageAdapter.notifyItemChanged(e);
                        }
                    }
                    hasChanged = true;
                }
            }
            break;
        }
    }

    /**
     * Only request code 4 is used by this screen's permission requests, so other codes are left to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 4) {
            return;
        }

        PermissionHelper.onPermissionsResult(this, requestCode, permissions);
    }

    /**
     * The receiver was registered on the application context, so it must be unregistered there or
     * it would outlive the activity. shutdown lets queued and running jobs finish but accepts no
     * new ones.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (actionReceiver != null) {
            getApplicationContext().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Every page action works on the first visible adapter position as the current page and
     * returns early when there is none. Most also return when DrawableUtil.resolvePath finds no
     * file for the original image.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.iv_ok: {
                // The thread's constructor runs here on the main thread, disabling the OK button
                // and showing progress before the save starts.
                CropSaveThread thread = new CropSaveThread();
                thread.start();
            }
            break;
            case R.id.iv_close:
                onBackPressed();
                break;
            case R.id.iv_return:
                // Leaving crop mode without saving: the crop view drops its bitmap and corners,
                // and the pager and top menu come back.
                cropView.setImageBitmap(null);
                cropView.setCorners(null, 0, 0);
                cropView.clearCorners();
                cropView.setVisibility(View.GONE);
                cropMenu.setVisibility(View.GONE);
                topMenu.setVisibility(View.VISIBLE);
                pageRecycler.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_rotate: {
                // Checked on the main thread only to skip a page with no original file; the worker
                // reads the position again because the user may scroll before the job runs.
                final int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0) {
                    return;
                }
                ScanProcess scanProcess = scanProcesses.get(index);
                if (TextUtils.isEmpty(DrawableUtil.resolvePath(scanProcess.originPath))) {
                    return;
                }
                hasChanged = true;
                progressBar.setVisibility(View.VISIBLE);
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        final int index = layoutManager.findFirstVisibleItemPosition();
                        if (index < 0) {
                            return;
                        }
                        ScanProcess sp = scanProcesses.get(index);
                        String origin = sp.originPath;
                        String crop = sp.cropPath;
                        String hand = sp.handlePath;
                        String[] paths = {origin, crop, hand};
                        // The orientation tag is rewritten in the original, crop and rendered
                        // files alike so all three stay aligned; a file that fails is skipped
                        // without stopping the others.
                        for (String path : paths) {
                            if (TextUtils.isEmpty(path)) {
                                continue;
                            }
                            try {
                                ExifInterface exifInterface = new ExifInterface(path);
                                // Turns the stored rotation 90 degrees back and keeps it in
                                // 0..359: 0 becomes -90 then 270, and 90 becomes 0.
                                int exif = DrawableUtil.getExifRotation(path);
                                exif -= 90;
                                while (exif < 0) {
                                    exif += 360;
                                }
                                exif = exif % 360;
                                exifInterface.setAttribute(ExifInterface
                                        .TAG_ORIENTATION, "" + DrawableUtil.exifOrientationValue(exif));
                                exifInterface.saveAttributes();
                            } catch (Throwable e) {
                            }
                        }
                        // Signature presence is compared before and after applyDocumentChanges; if
                        // that call cleared the signatures, hasChanged is set again.
                        boolean hasSign = false;
                        if (sp.signs != null && sp.signs.size() > 0) {
                            hasSign = true;
                        }
                        AppUtils2.applyDocumentChanges(sp);
                        boolean hasSign2 = false;
                        if (sp.signs != null && sp.signs.size() > 0) {
                            hasSign2 = true;
                        }
                        if (hasSign && !hasSign2) {
                            hasChanged = true;
                        }
                        // The adapter re-binds the page, which decodes it again from disk with the
                        // new orientation tag.
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                progressBar.setVisibility(View.GONE);
                                pageAdapter.notifyItemChanged(index);
                            }
                        });
                    }
                });
            }
            break;
            case R.id.iv_delete: {
                WarningDialog wd = new WarningDialog(this, "", getString(R.string.warning_del_pic),
                        getString(R.string.warning_ok), getString(R.string.warning_cancel));
                wd.show();
                // The listener is attached after show(), but it is only needed once the user
                // presses a button.
                wd.listener = new WarningDialog.ButtonCallback() {
                    @Override
                    public final void onConfirm() {
                        int index = layoutManager.findFirstVisibleItemPosition();
                        if (index >= 0) {
                            ScanProcess sp = scanProcesses.get(index);
                            // Removed from the list before the adapter is notified so that
                            // getItemCount already matches during the removal animation.
                            scanProcesses.remove(index);
                            ScanDatabase db = new ScanDatabase(HandleActivity.this);
                            db.open();
                            db.deleteProcess(sp.id);
                            db.close();
                            pageAdapter.notifyItemRemoved(index);
                            hasChanged = true;
                            // After the last page is deleted the screen leaves through
                            // onBackPressed, which broadcasts because hasChanged was just set.
                            if (scanProcesses.size() == 0) {
                                onBackPressed();
                            }
                        }
                    }

                    @Override
                    public final void onCancel() {
                    }
                };
            }
            break;
            case R.id.iv_save: {
                int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0) {
                    return;
                }
                ScanProcess scanProcess = scanProcesses.get(index);
                if (TextUtils.isEmpty(DrawableUtil.resolvePath(scanProcess.originPath))) {
                    return;
                }
                // Storage read and write permissions are requested with code 4; the runnable runs
                // once they are granted and decides between the membership screen and the actual
                // save.
                PermissionHelper.requestPermissions(this, 4,
                        new Runnable() {
                            @Override
                            public final void run() {
                                // The stored snapshot counter and the remaining allowance decide
                                // whether saving is allowed. Because && binds tighter, the gate
                                // opens for a counter of -1 with a finite allowance, or for any
                                // allowance of 0 or less.
                                int count = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
                                int countUsed = AppUtils2.getRemainingSnapshotCount();
                                if (count == -1 && countUsed != Integer.MAX_VALUE || countUsed <= 0) {
                                    // With no allowance left the counter is reset to 0; otherwise
                                    // it is incremented, e.g. from -1 to 0, before the membership
                                    // screen opens.
                                    if (countUsed <= 0) {
                                        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", 0);
                                    } else {
                                        count += 1;
                                        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", count);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Intent intent = new Intent(HandleActivity.this, MemberActivity.class);
                                            intent.putExtra("EXTRA_STRING_ORDER_FROM", VipFeature.SAVE_PHOTO.name());
                                            startActivity(intent);
                                        }
                                    });
                                    return;
                                }

                                // When the watermark tip applies, the save waits for the dialog;
                                // both closing it and choosing to upgrade still run the save on
                                // the executor.
                                if (AppUtils2.shouldShowWatermarkTip()) {
                                    RemoveWatermarkDialog dialog = new RemoveWatermarkDialog(HandleActivity.this);
                                    dialog.show();
                                    dialog.listener = new RemoveWatermarkDialog.RemoveWatermarkListener() {
                                        @Override
                                        public final void onClose() {
                                            // A Thread subclass handed to execute is used only as
                                            // a Runnable: its run() executes on a pool thread and
                                            // start() is never called.
                                            executor.execute(new SaveThread());
                                        }

                                        @Override
                                        public final void onMemberUpgrade() {
                                            executor.execute(new SaveThread());
                                        }
                                    };
                                } else {
                                    SaveThread thread = new SaveThread();
                                    thread.start();
                                }
                            }
                        }, null, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"});
            }
            break;
            case R.id.iv_share: {
                final int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0) {
                    return;
                }
                final ScanProcess sp = scanProcesses.get(index);
                if (TextUtils.isEmpty(DrawableUtil.resolvePath(sp.originPath))) {
                    return;
                }
                // Labels and icons are parallel lists in the same order; the 0 icon pairs with the
                // cancel entry.
                List<Integer> strArr = new ArrayList<>();
                strArr.add(R.string.share_as_pdf);
                strArr.add(R.string.share_as_zip);
                strArr.add(R.string.share_as_pic);
                strArr.add(R.string.warning_cancel);
                List<Integer> intArr = new ArrayList<>();
                intArr.add(R.drawable.share_pdf);
                intArr.add(R.drawable.share_zip);
                intArr.add(R.drawable.share_photo);
                intArr.add(0);
                ShareDialog2 dialog2 = new ShareDialog2(this, strArr, intArr, false);
                dialog2.listener = new ShareDialog2.OnOptionSelectedListener() {
                    @Override
                    public final void onOptionSelected(int resId, final ShareDialog2.ReduceConfig shareMode) {
                        switch (resId) {
                            case R.string.share_as_pdf:
                                PdfShareThread thread1 = new PdfShareThread(shareMode, sp);
                                // The PDF and ZIP jobs run on the shared executor and write only
                                // to the temp directory, so no permission is requested for them.
                                executor.execute(thread1);
                                break;
                            case R.string.share_as_pic:
                                // Sharing pictures goes through the same storage permission
                                // request as saving before the job is queued.
                                PermissionHelper.requestPermissions(HandleActivity.this, 4,
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                PicShareThread thread4 = new PicShareThread(shareMode, sp);
                                                executor.execute(thread4);
                                            }
                                        }, null, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                                "android.permission.WRITE_EXTERNAL_STORAGE"});
                                break;
                            case R.string.share_as_zip: {
                                ZipShareThread thread2 = new ZipShareThread(shareMode, sp);
                                executor.execute(thread2);
                            }
                            break;
                        }
                    }
                };
                dialog2.show();
            }
            break;
            case R.id.ll_water: {
                int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0) {
                    return;
                }
                ScanProcess sp = scanProcesses.get(index);
                if (TextUtils.isEmpty(DrawableUtil.resolvePath(sp.originPath))) {
                    return;
                }
                Intent intent = new Intent(HandleActivity.this, AddWaterActivity.class);
                intent.putExtra("EXTRA_SCANPROCESS", sp);
                // Request code 2 brings the result back to onActivityResult, which re-reads the
                // rendered path from the database.
                startActivityForResult(intent, 2);
            }
            break;
            case R.id.ll_ocr: {
                final int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0) {
                    return;
                }
                ScanProcess scanProcess = scanProcesses.get(index);
                if (TextUtils.isEmpty(DrawableUtil.resolvePath(scanProcess.originPath))) {
                    return;
                }

                // Five recognition options plus cancel, with icons in the same order; a 0 icon
                // pairs with cancel.
                List<Integer> names = new ArrayList<>();
                names.add(R.string.complete_recog_txt);
                names.add(R.string.complete_recog_table);
                names.add(R.string.complete_recog_pic);
                names.add(R.string.complete_recog_card);
                names.add(R.string.complete_recog_receipt);
                names.add(R.string.warning_cancel);
                List<Integer> icons = new ArrayList<>();
                icons.add(R.drawable.dialog_complete_ocr);
                icons.add(R.drawable.dialog_complete_excel);
                icons.add(R.drawable.dialog_complete_image);
                icons.add(R.drawable.dialog_complete_card);
                icons.add(R.drawable.dialog_complete_receipt);
                icons.add(0);

                CompleteDialog completeDialog = new CompleteDialog(this, names, icons);
                completeDialog.listener = new CompleteDialog.MenuItemClickListener() {
                    @Override
                    public final void onItemClick(int position) {
                        // The current page is read again when an option is chosen, since the menu
                        // may stay open while the pager moves.
                        int idx = layoutManager.findFirstVisibleItemPosition();
                        if (idx < 0) {
                            return;
                        }
                        final ScanProcess sp = scanProcesses.get(idx);
                        switch (position) {
                            case R.string.complete_recog_txt: {
                                Intent intent = new Intent(HandleActivity.this, BDCropActivity.class);
                                intent.putExtra("EXTRA_INT_SCANPROCESS_ID", sp.id);
                                intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.OCR.name());
                                // Code 1 is the text-recognition result, the only one in
                                // onActivityResult that copies OCR text and refreshes the quota.
                                startActivityForResult(intent, 1);
                            }
                            break;
                            case R.string.complete_recog_table: {
                                Intent intent = new Intent(HandleActivity.this, BDCropActivity.class);
                                intent.putExtra("EXTRA_INT_SCANPROCESS_ID", sp.id);
                                intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.TABLE.name());
                                // Each recognition mode uses its own request code (table 3, object
                                // 7, card 5, receipt 6), all handled by the shared branch in
                                // onActivityResult.
                                startActivityForResult(intent, 3);
                            }
                            break;
                            case R.string.complete_recog_pic: {
                                RecognizeTypeDialog dialog3 = new RecognizeTypeDialog(HandleActivity.this);
                                dialog3.listener = new RecognizeTypeDialog.RecognizeTypeSelectListener() {
                                    @Override
                                    public final void onSelect(final ObjectResult type) {
                                        Intent intent = new Intent(HandleActivity.this, BDCropActivity.class);
                                        intent.putExtra("EXTRA_INT_SCANPROCESS_ID", sp.id);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.OBJECT.name());
                                        // The object type picked in the second dialog travels as
                                        // its enum name under BDRecognizeActivity's key, next to
                                        // the crop mode.
                                        intent.putExtra(BDRecognizeActivity.EXTRA_ENUM_TYPE, type.type.name());
                                        startActivityForResult(intent, 7);
                                    }
                                };
                                try {
                                    // The inner dialog may be null, and showing it may throw; both
                                    // cases leave the screen without a dialog instead of crashing.
                                    if (dialog3.dialog != null) {
                                        dialog3.dialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                            case R.string.complete_recog_card: {
                                CardTypeDialog dialog3 = new CardTypeDialog(HandleActivity.this);
                                dialog3.listener = new CardTypeDialog.OnCardTypeSelectListener() {
                                    @Override
                                    public final void onCardTypeSelected(final CardResult type) {
                                        Intent intent = new Intent(HandleActivity.this, BDCropActivity.class);
                                        intent.putExtra("EXTRA_INT_SCANPROCESS_ID", sp.id);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.CARD.name());
                                        intent.putExtra(BDCardActivity.enumTypeExtraKey, type.type.name());
                                        startActivityForResult(intent, 5);
                                    }
                                };
                                try {
                                    if (dialog3.dialog != null) {
                                        dialog3.dialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                            case R.string.complete_recog_receipt: {
                                ReceiptTypeDialog dialog1 = new ReceiptTypeDialog(HandleActivity.this);
                                dialog1.listener = new ReceiptTypeDialog.ReceiptTypeSelectListener() {
                                    @Override
                                    public final void onSelect(final DocType type) {
                                        Intent intent = new Intent(HandleActivity.this, BDCropActivity.class);
                                        intent.putExtra("EXTRA_INT_SCANPROCESS_ID", sp.id);
                                        intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.Mode.RECEIPT.name());
                                        intent.putExtra(BDReceiptActivity.extraEnumType, type.type.name());
                                        startActivityForResult(intent, 6);
                                    }
                                };
                                try {
                                    if (dialog1.dialog != null) {
                                        dialog1.dialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                };
                completeDialog.show();
            }
            break;
            case R.id.ll_sign: {
                int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0) {
                    return;
                }
                final ScanProcess sp = scanProcesses.get(index);
                if (TextUtils.isEmpty(DrawableUtil.resolvePath(sp.originPath))) {
                    return;
                }
                Intent intent = new Intent(HandleActivity.this, AddSignActivity.class);
                intent.putExtra("EXTRA_SCANPROCESS", sp);
                // Request code 0 makes onActivityResult reload the crop path and signatures
                // written by the signing screen.
                startActivityForResult(intent, 0);
            }
            break;
            case R.id.ll_filter: {
                final int idx = layoutManager.findFirstVisibleItemPosition();
                if (idx < 0) {
                    return;
                }

                ScanProcess scanProcess = scanProcesses.get(idx);
                if (TextUtils.isEmpty(DrawableUtil.resolvePath(scanProcess.originPath))) {
                    return;
                }

                // The thumbnail for the filter dialog is rendered off the main thread; progress
                // stays visible until the dialog is built.
                progressBar.setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public final void run() {
                        if (idx >= 0) {
                            final ScanProcess sp = scanProcesses.get(idx);
                            String realPath = DrawableUtil.resolvePath(sp.originPath);
                            if (TextUtils.isEmpty(realPath)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        progressBar.setVisibility(View.GONE);
                                        WarningDialog dialog = new WarningDialog(HandleActivity.this, "", "no pic show", getString(R.string.warning_i_know), "");
                                        dialog.show();
                                    }
                                });
                                return;
                            }

                            // The bitmap currently shown for the page is kept so that cancelling
                            // the dialog can put it back unchanged.
                            PhotoView view = ((HandlePagerAdapter.PhotoViewHolder) pageRecycler.findViewHolderForAdapterPosition(idx)).photoView;
                            Drawable dr = view.getDrawable();
                            Bitmap bitmap = null;
                            if (dr != null && dr instanceof BitmapDrawable) {
                                BitmapDrawable bd = (BitmapDrawable) dr;
                                if (bd != null && bd.getBitmap() != null && !bd.getBitmap().isRecycled()) {
                                    bitmap = bd.getBitmap();
                                }
                            }
                            ScanImageUtil util = new ScanImageUtil();
                            // The filter thumbnails aim at 100dp wide. At density 3 that is 300px,
                            // so a page 1200px wide gives a scale of 0.25, while a page 200px wide
                            // would give 1.5 and is capped at 1 so the page is never enlarged.
                            int width = 100;
                            width = DeviceUtils.dpToPx(width);
                            double[][] points = sp.getPoints();
                            int imgWidth2 = 0;
                            // With stored corners, the page width is corner 3's x minus corner 0's
                            // x, i.e. the cropped width; without corners it is the full original
                            // width.
                            if (points != null) {
                                imgWidth2 = (int) (points[3][0] - points[0][0]);
                            } else {
                                imgWidth2 = DrawableUtil.getImageWidth(realPath);
                            }
                            float scale = width * 1.0f / imgWidth2;
                            if (scale > 1f) {
                                scale = 1f;
                            }
                            // The saved filter is cleared for this render so the dialog receives
                            // an unfiltered base image, then restored so the page keeps its
                            // setting.
                            Filter tempFilter = sp.filter;
                            sp.filter = null;
                            List<Float> scales = new ArrayList<>();
                            scales.add(scale);
                            final Bitmap smallSize = util.loadScaledBitmap(sp, scales, false);
                            sp.filter = tempFilter;

                            final Bitmap finalBitmap = bitmap;
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    progressBar.setVisibility(View.GONE);
                                    FilterDialog filterDialog = new FilterDialog(HandleActivity.this, sp, smallSize, new FilterDialog.FilterListener() {
                                        @Override
                                        public final void onItemSelected(Filter filter) {
                                            // Each selection starts a new preview thread; they do
                                            // not cancel each other, and the last one to finish
                                            // sets the shown image.
                                            FilterPreviewThread filterPreviewThread = new FilterPreviewThread(filter);
                                            filterPreviewThread.start();
                                        }

                                        @Override
                                        public final void onConfirm(Filter filter) {
                                            FilterSaveThread filterSaveThread = new FilterSaveThread(filter);
                                            filterSaveThread.start();
                                        }

                                        @Override
                                        public final void onCancel() {
                                            int idx = layoutManager.findFirstVisibleItemPosition();
                                            HandlePagerAdapter.PhotoViewHolder photoViewHolder = (HandlePagerAdapter.PhotoViewHolder) pageRecycler.findViewHolderForAdapterPosition(idx);
                                            // Restores the bitmap captured before the dialog
                                            // opened, undoing any preview without touching the
                                            // stored page.
                                            photoViewHolder.photoView.setImageDrawable(new BitmapDrawable(getResources(), finalBitmap));
                                        }
                                    });
                                    try {
                                        if (filterDialog.dialog != null) {
                                            filterDialog.dialog.show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }.start();
            }
            break;
            case R.id.ll_cut: {
                int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0) {
                    return;
                }
                ScanProcess sp = scanProcesses.get(index);
                if (TextUtils.isEmpty(DrawableUtil.resolvePath(sp.originPath))) {
                    return;
                }
                // Loading the original image, finding corners and sizing the crop view all happen
                // in CropLoadThread.
                CropLoadThread cropLoadThread = new CropLoadThread();
                cropLoadThread.start();
            }
            break;
            case R.id.ll_adjust: {
                final int index = layoutManager.findFirstVisibleItemPosition();
                if (index < 0) {
                    return;
                }
                ScanProcess scanProcess = scanProcesses.get(index);
                if (TextUtils.isEmpty(DrawableUtil.resolvePath(scanProcess.originPath))) {
                    return;
                }

                // The adjust base image is prepared off the main thread and the popup is built
                // once it is ready.
                progressBar.setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public final void run() {
                        if (index >= 0) {
                            final ScanProcess sp = scanProcesses.get(index);
                            String crop = sp.cropPath;
                            String origin = sp.originPath;
                            String handle = sp.handlePath;
                            File imgFile = null;
                            // A dirty page is previewed from its rendered file; otherwise from the
                            // crop file, falling back to the original when there is no crop or it
                            // is empty on disk.
                            if (sp.dirty) {
                                if (!TextUtils.isEmpty(handle)) {
                                    imgFile = new File(handle);
                                }
                            } else {
                                if (!TextUtils.isEmpty(crop)) {
                                    imgFile = new File(crop);
                                }
                                if (imgFile == null || imgFile.length() <= 0) {
                                    if (!TextUtils.isEmpty(origin)) {
                                        imgFile = new File(origin);
                                    }
                                }
                            }

                            String realPath = DrawableUtil.resolvePath(imgFile.getAbsolutePath());
                            if (TextUtils.isEmpty(realPath)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        WarningDialog dialog = new WarningDialog(HandleActivity.this, "", "show pic fail", getString(R.string.warning_i_know), "");
                                        dialog.show();
                                    }
                                });
                                return;
                            }

                            int imgWidth = DrawableUtil.getImageWidth(realPath);
                            int imgHeight = DrawableUtil.getImageHeight(realPath);
                            // Fits the image inside the screen. Screen 1080x1920 has ratio 0.5625
                            // and image 3000x4000 has 0.75; the screen is not wider, so w = 1080
                            // and h = 1080 / 0.75 = 1440. A wider screen instead fills the height.
                            boolean widthMoreThanCount = screenWidth * 1.0f / screenHeight > imgWidth * 1.0f / imgHeight;
                            int w = 0;
                            int h = 0;
                            if (widthMoreThanCount) {
                                h = screenHeight;
                                w = (int) (h * (imgWidth * 1.0f / imgHeight));
                            } else {
                                w = screenWidth;
                                h = (int) (w / (imgWidth * 1.0f / imgHeight));
                            }
                            final int flw = w;
                            final int flh = h;
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // The GPU view's size is set to the fitted size so its
                                    // CENTER_INSIDE rendering matches the page shown in the pager.
                                    ViewGroup.LayoutParams params = gpuImageView.getLayoutParams();
                                    params.width = flw;
                                    params.height = flh;
                                }
                            });

                            int boxWidth = DeviceUtils.getScreenWidth();
                            int picWidthTemp = 0;
                            double[][] abboxPts = sp.getPoints();
                            if (abboxPts != null) {
                                picWidthTemp = (int) (abboxPts[3][0] - abboxPts[0][0]);
                            } else {
                                picWidthTemp = DrawableUtil.getImageWidth(DrawableUtil.resolvePath(sp.originPath));
                            }
                            // Base image scale is screen width over page width, capped at 1 as in
                            // the filter thumbnail; e.g. 1080 / 2160 = 0.5.
                            float scale = boxWidth * 1.0f / picWidthTemp;
                            if (scale > 1f) {
                                scale = 1f;
                            }
                            ScanImageUtil util = new ScanImageUtil();
                            // Saved adjustments are removed for this render so that slider changes
                            // are applied once, live on the GPU, not on top of themselves; they
                            // are restored right after.
                            List<Adjust> adjusts = sp.adjusts;
                            sp.adjusts = null;
                            List<Float> scales = new ArrayList<>();
                            scales.add(scale);
                            final Bitmap small = util.loadScaledBitmap(sp, scales, false);
                            sp.adjusts = adjusts;

                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    progressBar.setVisibility(View.GONE);
                                    // Kept invisible until the first slider change so the
                                    // unadjusted base does not flash over the page.
                                    gpuImageView.setVisibility(View.INVISIBLE);
                                    gpuImageView.setBitmap(small);
                                    gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

                                    AdjustPopup popup = new AdjustPopup();
                                    Activity activity = HandleActivity.this;
                                    View view = v;
                                    popup.listener = new AdjustPopup.AdjustCallback() {
                                        @Override
                                        public final void onConfirm(List<Adjust> adjusts) {
                                            AdjustSaveThread adjustSaveThread = new AdjustSaveThread(adjusts);
                                            adjustSaveThread.start();
                                        }

                                        @Override
                                        public final void onAdjust(List<Adjust> adjusts) {
                                            // Each change rebuilds the whole filter group from the
                                            // full adjustment list, with one filter per adjustment
                                            // type and value, and asks the view to render again.
                                            GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
                                            FilterFactory factory = new FilterFactory();
                                            for (int i = 0; i < adjusts.size(); i++) {
                                                Adjust adjust = adjusts.get(i);
                                                int type = adjust.type;
                                                float value = adjust.value;
                                                filterGroup.addFilter(FilterFactory.createFilter(type, value));
                                            }
                                            gpuImageView.setFilter(filterGroup);
                                            gpuImageView.requestRender();
                                            if (gpuImageView.getVisibility() != View.VISIBLE) {
                                                gpuImageView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    };
                                    LayoutInflater inflater = LayoutInflater.from(activity);
                                    View view1 = inflater.inflate(R.layout.popup_adjust, null);
                                    // Slides the popup up from one own height below its place to
                                    // its final place over 100 ms, decelerating.
                                    TranslateAnimation animationTop = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
                                    animationTop.setDuration(100);
                                    animationTop.setRepeatCount(0);
                                    animationTop.setFillAfter(true);
                                    animationTop.setInterpolator(new DecelerateInterpolator());
                                    PopupWindow popupWindow = new PopupWindow(view1, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffff));
                                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                                    // The popup's y is the display height minus its measured
                                    // height, so it sits at the bottom of the screen; measure(0,
                                    // 0) measures it unconstrained.
                                    int y = wm.getDefaultDisplay().getHeight();
                                    int x = wm.getDefaultDisplay().getWidth();
                                    view1.measure(0, 0);
                                    y = y - view1.getMeasuredHeight();
                                    view1.startAnimation(animationTop);
                                    popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);

                                    // The popup's views are wired here, and its listeners receive
                                    // both the popup and the window so they can close it.
                                    popup.seekBar = (SeekBar) view1.findViewById(R.id.sb);
                                    popup.seekBar.setOnSeekBarChangeListener(new AdjustSeekListener(popup, popup.listener));
                                    popup.recyclerView = (RecyclerView) view1.findViewById(R.id.rcv);
                                    popup.recyclerView.addItemDecoration(popup.new SpacingDecoration());
                                    popup.recyclerView.setHasFixedSize(true);
                                    popup.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
                                    // Six adjustment items with types 0 to 5 are created, each at
                                    // the page's current progress. A progress of 50 counts as
                                    // neutral, so only items that differ from 50 start selected.
                                    Adjust adjust = new Adjust();
                                    float progress = AdjustPopup.findProgress(sp, 0);
                                    adjust.setValue(0, progress);
                                    popup.items.add(adjust);
                                    if (progress - 50f != 0) {
                                        popup.selectedItems.add(adjust);
                                    }
                                    adjust = new Adjust();
                                    progress = AdjustPopup.findProgress(sp, 1);
                                    adjust.setValue(1, progress);
                                    popup.items.add(adjust);
                                    if (progress - 50f != 0) {
                                        popup.selectedItems.add(adjust);
                                    }
                                    adjust = new Adjust();
                                    progress = AdjustPopup.findProgress(sp, 2);
                                    adjust.setValue(2, progress);
                                    popup.items.add(adjust);
                                    if (progress - 50f != 0) {
                                        popup.selectedItems.add(adjust);
                                    }
                                    adjust = new Adjust();
                                    progress = AdjustPopup.findProgress(sp, 3);
                                    adjust.setValue(3, progress);
                                    popup.items.add(adjust);
                                    if (progress - 50f != 0) {
                                        popup.selectedItems.add(adjust);
                                    }
                                    adjust = new Adjust();
                                    progress = AdjustPopup.findProgress(sp, 4);
                                    adjust.setValue(4, progress);
                                    popup.items.add(adjust);
                                    if (progress - 50f != 0) {
                                        popup.selectedItems.add(adjust);
                                    }
                                    adjust = new Adjust();
                                    progress = AdjustPopup.findProgress(sp, 5);
                                    adjust.setValue(5, progress);
                                    popup.items.add(adjust);
                                    if (progress - 50f != 0) {
                                        popup.selectedItems.add(adjust);
                                    }

                                    popup.adapter = popup.new AdjustAdapter();
                                    popup.recyclerView.setAdapter(popup.adapter);
                                    ImageView iv = (ImageView) view1.findViewById(R.id.iv_return);
                                    StateListDrawable stateListDrawable = DrawableUtil.createStateDrawable(0x88FFFFFF, R.drawable.handle_return, R.drawable.handle_return);
                                    iv.setImageDrawable(stateListDrawable);
                                    // The return button only dismisses; the OK button reports the
                                    // final list through onConfirm, which saves it in
                                    // AdjustSaveThread.
                                    iv.setOnClickListener(new AdjustDismissListener(popup, popupWindow));
                                    iv = (ImageView) view1.findViewById(R.id.iv_ok);
                                    stateListDrawable = DrawableUtil.createStateDrawable(0x88FFFFFF, R.drawable.handle_ok, R.drawable.handle_ok);
                                    iv.setImageDrawable(stateListDrawable);
                                    iv.setOnClickListener(new AdjustConfirmListener(popup, popup.listener, popupWindow));

                                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                        @Override
                                        public final void onDismiss() {
                                            // Closing the popup in any way frees the GPU image and
                                            // hides the preview, so the next adjust session starts
                                            // fresh.
                                            gpuImageView.getGPUImage().deleteImage();
                                            gpuImageView.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }.start();
            }
            break;
        }
    }

    /**
     * Renders one page for sharing and returns a list with at most one file: empty for a null page
     * or when no output path results. The render runs under SYN_ISOVER, the lock the save threads
     * use, so it does not interleave with a save. A watermark is requested only when skipWatermark
     * is false and the user is not VIP.
     */
    private static List<File> collectFiles(final ShareDialog2.ReduceConfig shareMode, final ScanProcess sp, boolean skipWatermark) {
        List<File> pics = new ArrayList<>();
        if (sp == null) {
            return pics;
        }
        synchronized (TextUtil.SYN_ISOVER) {
            ScanImageUtil util = new ScanImageUtil();
            boolean ok = !skipWatermark && !AppUtils2.isVipUser();
            util.processAndSave(sp, shareMode, false, ok ? ScanImageUtil.WaterType.Normal : null);
            String path = null;
            // Output location depends on the mode: unreduced output without a watermark is taken
            // from handlePath, and every other combination from the page's remark field.
            if (shareMode == ShareDialog2.originConfig && !ok) {
                path = sp.handlePath;
            } else {
                path = sp.remark;
            }
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                pics.add(file);
            }
        }
        return pics;
    }

    /**
     * Static handler that holds the activity only weakly, so a queued message does not keep a
     * finished screen alive. Messages arriving after the activity is destroyed are dropped.
     */
    public static final class ActivityHandler extends Handler {
        private WeakReference<HandleActivity> activityRef;

        private ActivityHandler(HandleActivity activity) {
            this.activityRef = new WeakReference<HandleActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            HandleActivity act = activityRef.get();
            if (CompatUtil.isActivityDestroyed(act)) {
                return;
            }
            switch (msg.what) {
                // Message 0 comes from ActionReceiver after a successful payment and recounts the
                // OCR quota on a new thread.
                case 0: {
                    CountThread thread = null;
                    thread = act.new CountThread();
                    thread.start();
                }
                break;
            }
        }
    }

    /**
     * Reacts only to the payment-success action, which it turns into handler message 0; null
     * intents or empty actions are ignored.
     */
    final class ActionReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(MemberActivity.actionPaySuc)) {
                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Pager adapter with one full-screen PhotoView per page. Binding clears the view and decodes
     * the page on the executor, and the result is dropped if the holder was rebound in the
     * meantime.
     */
    final class HandlePagerAdapter extends RecyclerView.Adapter {
        @Override
        public final int getItemCount() {
            return scanProcesses.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_handle, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            // Cleared first so a recycled holder does not show the previous page's image while the
            // new one loads.
            viewHolder.photoView.setImageDrawable(null);
            // The tag records which position this holder was bound for; the UI callback compares
            // it against the position it captured.
            viewHolder.itemView.setTag(position);
            // Called on the main thread during binding, so this shows the spinner immediately.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }
            });
            final ScanProcess sp = scanProcesses.get(position);
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    String origin = sp.originPath;
                    // A page whose original is not found locally is downloaded first. If the
                    // download reports errors, the first message is shown and the page stays blank
                    // with its spinner.
                    if (TextUtils.isEmpty(DrawableUtil.resolvePath(origin))) {
                        ScanImageUtil util = new ScanImageUtil();
                        final List<String> errorNames = new ArrayList<>();
                        util.downloadOriginal(sp, errorNames);
                        if (errorNames.size() > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    new WarningDialog(HandleActivity.this, "", errorNames.get(0), getString(R.string.warning_i_know), "").show();
                                }
                            });
                            return;
                        }
                    }
                    String handle = sp.handlePath;
                    Bitmap bitmap = null;
                    // The rendered file is used only when the page reports it as current for its
                    // settings; otherwise the crop, then the original, is decoded, each bounded to
                    // the screen size.
                    if (!TextUtils.isEmpty(handle) && sp.isHandleProcessCurrent()) {
                        bitmap = DrawableUtil.decodeThumbnail(handle, screenWidth, screenHeight);
                    }
                    String crop = sp.cropPath;
                    if (!TextUtils.isEmpty(crop) && bitmap == null) {
                        bitmap = DrawableUtil.decodeThumbnail(crop, screenWidth, screenHeight);
                    }
                    if (bitmap == null && !TextUtils.isEmpty(origin)) {
                        bitmap = DrawableUtil.decodeThumbnail(origin, screenWidth, screenHeight);
                    }
                    final Bitmap finalBitmap = bitmap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (finalBitmap != null) {
                                int pos = (Integer) viewHolder.itemView.getTag();
                                // Stale result: if the holder was rebound from position 3 to 8
                                // before this decode finished, its tag reads 8 and the bitmap for
                                // 3 is discarded.
                                if (position != pos) {
                                    return;
                                }
                                int currentPos = pageRecycler.getCurrentItem();
                                // only pages near the current one get their image
                                if (Math.abs(currentPos - pos) > 5) {
                                    return;
                                }
                                ViewGroup.LayoutParams params = viewHolder.photoView.getLayoutParams();
                                params.width = screenWidth;
                                params.height = screenHeight;
                                viewHolder.photoView.setImageDrawable(new BitmapDrawable(getResources(), finalBitmap));
                                viewHolder.photoView.setScaleType(PhotoScale.ScaleMode.CENTER_INSIDE);
                                viewHolder.photoView.imageReady = true;
                                // The shown bitmap is also stored as the view's tag;
                                // CropSaveThread and AdjustSaveThread replace both when they
                                // produce a new image.
                                viewHolder.photoView.setTag(finalBitmap);
                                viewHolder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }

        final class PhotoViewHolder extends RecyclerView.ViewHolder {
            PhotoView photoView;
            IVProgressBar progressBar;

            private PhotoViewHolder(View itemView) {
                super(itemView);
                photoView = (PhotoView) itemView.findViewById(R.id.photoView);
                progressBar = (IVProgressBar) itemView.findViewById(R.id.customPb);
            }
        }
    }

    /**
     * Exports the current page and counts the snapshot. The constructor runs on the thread that
     * creates the object and shows progress there.
     */
    final class SaveThread extends Thread {
        public SaveThread() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final void run() {
            super.run();
            int index = layoutManager.findFirstVisibleItemPosition();
            if (index >= 0) {
                ScanProcess sp = scanProcesses.get(index);
                ScanImageUtil util = new ScanImageUtil();
                List<ScanProcess> processes = new ArrayList<>();
                processes.add(sp);
                // exportScans takes a list, so the single page is wrapped in one.
                util.exportScans(processes);
                // Each completed save adds one to the snapshot counter that the save gate in
                // onClick reads.
                int count = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
                count += 1;
                AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", count);
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        progressBar.setVisibility(View.GONE);
                        ToastUtils.showToast(getString(R.string.customtoast_save_suc));
                    }
                });
            }
        }
    }

    /**
     * Shares the rendered page as an image; the constructor shows progress on the creating thread.
     */
    final class PicShareThread extends Thread {
        private ShareDialog2.ReduceConfig shareMode;
        private ScanProcess sp;

        public PicShareThread(final ShareDialog2.ReduceConfig shareMode, final ScanProcess sp) {
            this.shareMode = shareMode;
            progressBar.setVisibility(View.VISIBLE);
            this.sp = sp;
        }

        @Override
        public final void run() {
            // Pictures keep the watermark rule of collectFiles (skipWatermark false), unlike the
            // PDF path.
            List<File> pics = collectFiles(shareMode, sp, false);
            if (pics.size() <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                        progressBar.setVisibility(View.GONE);
                    }
                });
                return;
            }
            // The multiple-file share intent is used even though collectFiles yields at most one
            // file.
            final Intent intent = AppUtils2.createShareMultipleIntent(pics);
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shares the rendered page packed into a ZIP in the temp directory.
     */
    final class ZipShareThread extends Thread {
        private ShareDialog2.ReduceConfig shareMode;
        private ScanProcess sp;

        public ZipShareThread(final ShareDialog2.ReduceConfig shareMode, final ScanProcess sp) {
            progressBar.setVisibility(View.VISIBLE);
            this.sp = sp;
            this.shareMode = shareMode;
        }

        @Override
        public final void run() {
            List<File> pics = collectFiles(shareMode, sp, false);
            if (pics.size() <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                        progressBar.setVisibility(View.GONE);
                    }
                });
                return;
            }
            // Named by the current time in milliseconds so repeated shares get distinct files.
            File tempZip = new File(FileUtil.getTempDir(".zip"), System.currentTimeMillis() + ".zip");
            try {
                ZipFolder.zipFiles(pics, tempZip);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A zip error is only printed, so a missing or empty file is the test for failure
            // here.
            if (!tempZip.exists() || tempZip.length() <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_gen_zip_fail));
                        progressBar.setVisibility(View.GONE);
                    }
                });
                return;
            }
            final Intent intent = AppUtils2.createShareAnyIntent(tempZip);
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shares the page as an A4 PDF, with the watermark placed by the PDF step instead of on the
     * images.
     */
    final class PdfShareThread extends Thread {
        private ShareDialog2.ReduceConfig shareMode;
        private ScanProcess sp;

        public PdfShareThread(final ShareDialog2.ReduceConfig shareMode, final ScanProcess sp) {
            this.shareMode = shareMode;
            this.sp = sp;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final void run() {
            // skipWatermark is true so the images are not watermarked twice; non-VIP users get a
            // watermarked PDF below.
            List<File> pics = collectFiles(shareMode, sp, true);
            if (pics.size() <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_no_pic));
                        progressBar.setVisibility(View.GONE);
                    }
                });
                return;
            }
            PdfExporter exporter = new PdfExporter();
            File tempPdf = new File(FileUtil.getTempDir(".pdf"), System.currentTimeMillis() + ".pdf");
            if (!AppUtils2.isVipUser()) {
                exporter.createWatermarkedPdf(tempPdf, pics, PageSize.A4);
            } else {
                PdfExporter.createPdf(tempPdf, pics, null, PageSize.A4);
            }
            // Existence and non-zero length are the only success test for the PDF, as for the ZIP.
            if (!tempPdf.exists() || tempPdf.length() <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_gen_pdf_fail));
                        progressBar.setVisibility(View.GONE);
                    }
                });
                return;
            }
            final Intent intent = AppUtils2.createShareAnyIntent(tempPdf);
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Renders the current page with a candidate filter and shows it without saving anything. The
     * constructor shows progress on the creating thread.
     */
    final class FilterPreviewThread extends Thread {
        private Filter filter;

        public FilterPreviewThread(final Filter filter) {
            progressBar.setVisibility(View.VISIBLE);
            this.filter = filter;
        }

        @Override
        public final void run() {
            final int idx = layoutManager.findFirstVisibleItemPosition();
            if (idx >= 0) {
                ScanImageUtil util = new ScanImageUtil();
                final HandlePagerAdapter.PhotoViewHolder photoViewHolder = (HandlePagerAdapter.PhotoViewHolder) pageRecycler.findViewHolderForAdapterPosition(idx);
                final ScanProcess sp = scanProcesses.get(idx);
                int imgWidth = 0;
                int boxWidth = DeviceUtils.getScreenWidth();
                double[][] points = sp.getPoints();
                if (points != null) {
                    imgWidth = (int) (points[3][0] - points[0][0]);
                } else {
                    imgWidth = DrawableUtil.getImageWidth(DrawableUtil.resolvePath(sp.originPath));
                }
                // Preview scale is screen width over page width, capped at 1 as in the filter
                // thumbnail, so the preview is no larger than needed for display.
                float scale = boxWidth * 1.0f / imgWidth;
                if (scale > 1f) {
                    scale = 1f;
                }
                List<Float> scales = new ArrayList<>();
                scales.add(scale);
                Bitmap bitmap;
                // Under FilterSaveThread's lock, so a save never stores the filter set here.
                synchronized (TextUtil.SYN_ISOVER) {
                    Filter tempFilter = sp.filter;
                    sp.filter = filter;
                    bitmap = util.loadScaledBitmap(sp, scales, false);
                    sp.filter = tempFilter;
                }
                // Fits the rendered preview to the screen size before it replaces the PhotoView's
                // image; the stored page is not touched.
                final Bitmap temp = DrawableUtil.scaleToScreen(bitmap, screenWidth, screenHeight);
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        progressBar.setVisibility(View.GONE);
                        photoViewHolder.photoView.setImageDrawable(new BitmapDrawable(getResources(), temp));
                    }
                });
            }
        }
    }

    /**
     * Fetches the remaining OCR count and stores it in quota; started from onCreate, after a
     * used-up recognition and after payment.
     */
    final class CountThread extends Thread {
        @Override
        public final void run() {
            quota = AppUtils2.getRemainingOcrCount();
        }
    }

    /**
     * Applies the chosen filter for good: renders the page at full scale, writes it as the crop
     * image and updates the database, all under SYN_ISOVER so previews and shares wait for it.
     */
    final class FilterSaveThread extends Thread {
        private Filter filter;

        public FilterSaveThread(Filter filter) {
            progressBar.setVisibility(View.VISIBLE);
            this.filter = filter;
        }

        @Override
        public final void run() {
            synchronized (TextUtil.SYN_ISOVER) {
                hasChanged = true;
                final int idx = layoutManager.findFirstVisibleItemPosition();
                ScanProcess sp = scanProcesses.get(idx);
                sp.filter = filter;
                ScanImageUtil util = new ScanImageUtil();
                List<Float> scales = new ArrayList<>();
                scales.add(1f);
                // Scale 1 renders the full-resolution page, which becomes the new crop file.
                Bitmap bitmap = util.loadScaledBitmap(sp, scales, false);
                String cropPath = sp.cropPath;
                // A page without a crop file gets a new one in the temp .handle directory, named
                // by the current time.
                if (TextUtils.isEmpty(cropPath)) {
                    long timestamp = System.currentTimeMillis();
                    cropPath = new File(FileUtil.getTempDir(".handle"), timestamp + ".jpg").getAbsolutePath();
                }
                // A null or zero-width render skips compression, but the crop path is still
                // recorded below.
                if (bitmap != null && bitmap.getWidth() > 0) {
                    JpegUtil.native_Compress(bitmap, 100, cropPath);
                }
                // The page's crop fields now point at the written file with the scale used for it
                // (1), so later renders start from the filtered image.
                sp.setCrop(cropPath, scales.get(0));
                ScanDatabase db = new ScanDatabase(HandleActivity.this);
                db.open();
                db.updateProcess(sp);
                db.close();
                final Bitmap bitmap2 = DrawableUtil.scaleToScreen(bitmap, screenWidth, screenHeight);
                // Two posts run in order on the main thread: first the new image is shown, then
                // the spinner is hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        HandlePagerAdapter.PhotoViewHolder vh = (HandlePagerAdapter.PhotoViewHolder) pageRecycler.findViewHolderForAdapterPosition(idx);
                        vh.photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap2));
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Saves the corners dragged in the crop view as the page's new crop. The constructor, run on
     * the main thread from onClick, disables OK so a second tap cannot start another save.
     */
    public final class CropSaveThread extends Thread {
        public CropSaveThread() {
            okIcon.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final void run() {
            synchronized (TextUtil.SYN_ISOVER) {
                hasChanged = true;
                final int index = layoutManager.findFirstVisibleItemPosition();
                ScanProcess sp = scanProcesses.get(index);
                // Corners from the crop view become the page's points before rendering, so
                // loadScaledBitmap uses the new crop area.
                double[][] abboxPts = cropView.getCornerPoints();
                String cropPath = sp.cropPath;
                sp.points = abboxPts;
                ScanImageUtil util = new ScanImageUtil();
                List<Float> scales = new ArrayList<>();
                scales.add(1f);
                String signFilePath = sp.signFile;
                // Signatures are dropped on re-crop: the sign file is deleted and the list
                // cleared, so the new crop is rendered without them.
                if (!TextUtils.isEmpty(signFilePath)) {
                    FileUtil.deleteFile(new File(signFilePath), true);
                }
                sp.signs = null;
                Bitmap bitmap = util.loadScaledBitmap(sp, scales, false);
                if (TextUtils.isEmpty(cropPath)) {
                    cropPath = new File(FileUtil.getTempDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                }
                try {
                    // The crop preview is written as JPEG at quality 50; a compression error is
                    // printed and the path is recorded anyway.
                    JpegUtil.native_Compress(bitmap, 50, cropPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sp.setCrop(cropPath, scales.get(0));
                ScanDatabase db = new ScanDatabase(HandleActivity.this);
                db.open();
                // updateCrop stores the new points and crop file for this page.
                db.updateCrop(sp);
                db.close();
                final Bitmap bitmap1 = DrawableUtil.scaleToScreen(bitmap, screenWidth, screenHeight);
                // Leaves crop mode on the main thread, restores the pager and menus, re-enables OK
                // and shows the new image in the page's holder.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        okIcon.setEnabled(true);
                        cropView.setImageBitmap(null);
                        cropView.clearCorners();
                        cropView.setCorners(null, 0, 0);
                        cropView.setVisibility(View.GONE);
                        cropMenu.setVisibility(View.GONE);
                        topMenu.setVisibility(View.VISIBLE);
                        pageRecycler.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        HandlePagerAdapter.PhotoViewHolder vh = (HandlePagerAdapter.PhotoViewHolder) pageRecycler.findViewHolderForAdapterPosition(index);
                        vh.photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap1));
                        vh.photoView.setTag(bitmap1);
                    }
                });
            }
        }
    }

    /**
     * Prepares crop mode: decodes the original, works out corner points in bitmap coordinates and
     * shows the crop view over the hidden pager. The constructor disables the cut button while
     * loading.
     */
    final class CropLoadThread extends Thread {
        public CropLoadThread() {
            cutIcon.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final void run() {
            super.run();
            int index = layoutManager.findFirstVisibleItemPosition();
            if (index < 0) {
                return;
            }
            ScanProcess sp = scanProcesses.get(index);
            final String originPath = sp.originPath;
            List<Float> scales = new ArrayList<>();
            // Decodes within 1700x2000 and writes the scale used into scales; ratioReal converts
            // original-image coordinates to bitmap coordinates.
            final Bitmap bitmap = DrawableUtil.decodeScaledBitmap(originPath, 1700, 2000, scales);
            final float ratioReal = scales.get(0);
            int picWidth = bitmap.getWidth();
            int picHeight = bitmap.getHeight();
            final int flw, flh;
            // Fits the bitmap inside the screen by the same rule as the adjust preview, giving the
            // crop view's width and height.
            boolean moreThanOnHeight = screenWidth * 1.0f / screenHeight > picWidth * 1.0f / picHeight;
            if (moreThanOnHeight) {
                flh = screenHeight;
                flw = (int) (flh * (picWidth * 1.0f / picHeight));
            } else {
                flw = screenWidth;
                flh = (int) (flw / (picWidth * 1.0f / picHeight));
            }
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ViewGroup.LayoutParams params = cropView.getLayoutParams();
                    params.width = flw;
                    params.height = flh;
                }
            });
            double[][] tempPoints = null;
            double[][] abboxPts = sp.getPoints();
            // Stored corners are in original-image coordinates and are scaled down: with ratio
            // 0.5, (800, 1200) becomes (400, 600).
            if (abboxPts != null && abboxPts.length == 4) {
                tempPoints = new double[4][2];
                for (int i = 0; i < abboxPts.length; i++) {
                    tempPoints[i][0] = abboxPts[i][0] * ratioReal;
                    tempPoints[i][1] = abboxPts[i][1] * ratioReal;
                }
            } else {
                // detected corners are in bitmap coordinates; the stored points are scaled back to the original image
                new ScanImageUtil();
                tempPoints = ScanImageUtil.detectCorners(ScanImageUtil.bitmapToGrayMat(bitmap));
                if (tempPoints != null && tempPoints.length == 4) {
                    double[][] originPoints = new double[4][2];
                    for (int i = 0; i < tempPoints.length; i++) {
                        originPoints[i][0] = tempPoints[i][0] / ratioReal;
                        originPoints[i][1] = tempPoints[i][1] / ratioReal;
                    }
                    sp.points = originPoints;
                }
            }
            // When neither stored nor detected corners exist, a centred rectangle over the middle
            // half is used. For a 1600x2000 bitmap that is (400,500), (400,1500), (1200,1500),
            // (1200,500), in the same order whose x difference gives the page width elsewhere.
            if (tempPoints == null) {
                tempPoints = new double[4][2];
                tempPoints[0][0] = picWidth / 4f;
                tempPoints[0][1] = picHeight / 4f;
                tempPoints[1][0] = picWidth / 4f;
                tempPoints[1][1] = 3 * picHeight / 4f;
                tempPoints[2][0] = 3 * picWidth / 4f;
                tempPoints[2][1] = 3 * picHeight / 4f;
                tempPoints[3][0] = 3 * picWidth / 4f;
                tempPoints[3][1] = picHeight / 4f;
            }
            final double[][] corners = tempPoints;
            final float scale = ratioReal;
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    cropView.setImageBitmap(bitmap);
                    cropView.setPath(originPath);
                    // The second argument is the display-to-bitmap factor, e.g. 1080 / 1600 =
                    // 0.675, so the view can map touches to bitmap pixels; the third keeps the
                    // bitmap-to-original ratio.
                    cropView.setCorners(corners, flw / (bitmap.getWidth() * 1.0), scale);
                    cropView.setVisibility(View.VISIBLE);
                    cropMenu.setVisibility(View.VISIBLE);
                    topMenu.setVisibility(View.GONE);
                    pageRecycler.setVisibility(View.GONE);
                    cutIcon.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Applies the confirmed adjustments: renders at full scale, writes the result as the crop file
     * and updates the page's database row directly, under SYN_ISOVER.
     */
    final class AdjustSaveThread extends Thread {
        private List<Adjust> adjusts;

        public AdjustSaveThread(List<Adjust> adjusts) {
            progressBar.setVisibility(View.VISIBLE);
            this.adjusts = adjusts;
        }

        @Override
        public final void run() {
            final int idx = layoutManager.findFirstVisibleItemPosition();
            if (idx < 0) {
                return;
            }
            synchronized (TextUtil.SYN_ISOVER) {
                final ScanProcess sp = scanProcesses.get(idx);
                sp.adjusts = adjusts;
                ScanImageUtil util = new ScanImageUtil();
                List<Float> scales = new ArrayList<>();
                scales.add(1f);
                Bitmap bitmap = util.loadScaledBitmap(sp, scales, false);
                String cropPath = sp.cropPath;
                if (TextUtils.isEmpty(cropPath)) {
                    long timestamp = System.currentTimeMillis();
                    cropPath = new File(FileUtil.getTempDir(".handle"), timestamp + ".jpg").getAbsolutePath();
                }
                // Written as JPEG at quality 100 to the existing crop path or to a new temp
                // .handle file.
                FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 100, bitmap, cropPath);
                sp.setCrop(cropPath, scales.get(0));
                ScanDatabase db = new ScanDatabase(HandleActivity.this);
                db.open();

                int id = sp.id;
                // A null JSON array is stored as an empty string.
                JSONArray jsonArray = Adjust.toJsonArray(sp.adjusts);
                String json = jsonArray == null ? "" : jsonArray.toString();
                ContentValues contentValues = new ContentValues();
                // The row is updated by column name: adjustments, preview path and stored crop
                // value, a new update time, pushed reset to 0 and file_url cleared.
                contentValues.put("adjusts", json);
                contentValues.put("previewPath", sp.cropPath);
                contentValues.put("previewRatio", sp.cropAngle);
                contentValues.put("updateTime", System.currentTimeMillis());
                contentValues.put("pushed", 0);
                contentValues.put("file_url", "");
                String fileUrl = sp.fileUrl;
                // A previous file URL is kept in lastFileUrl before file_url is cleared; with no
                // URL that column is left as it was.
                if (!TextUtils.isEmpty(fileUrl)) {
                    contentValues.put("lastFileUrl", fileUrl);
                }
                db.sqlite.update("file", contentValues, "id=?", new String[]{String.valueOf(id)});
                db.close();

                final Bitmap bitmap1 = DrawableUtil.scaleToScreen(bitmap, screenWidth, screenHeight);
                // hasChanged is set on the main thread together with the new image and tag, so a
                // back press after this point broadcasts the change.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        HandlePagerAdapter.PhotoViewHolder vh = (HandlePagerAdapter.PhotoViewHolder) pageRecycler.findViewHolderForAdapterPosition(idx);
                        vh.photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap1));
                        vh.photoView.setTag(bitmap1);
                        hasChanged = true;
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
