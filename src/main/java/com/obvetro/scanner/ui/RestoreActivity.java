package com.obvetro.scanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.cropper.CropImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class RestoreActivity extends BaseActivity implements
        View.OnClickListener {

    private CropImageView cropImageView;
    /**
     * Created in onCreate on the main thread, so a Handler built with no looper argument delivers
     * its messages on that thread.
     */
    private PreviewHandler handler;

    /**
     * Null until an enhancement succeeds, and reset to null by the origin button. It is assigned
     * on a worker thread and read by the handler and onClick.
     */
    private Bitmap restoredBitmap;
    private ScanProcess scanProcess;
    /**
     * maxWidth and maxHeight bound every preview bitmap. imageWidth is the width of the preview
     * currently shown.
     */
    private int maxWidth;
    private int maxHeight;
    private int imageWidth;

    /**
     * Holds the activity through a WeakReference, so a message that is still queued does not keep
     * a finished activity reachable.
     */
    public static final class PreviewHandler extends Handler {
        private WeakReference<RestoreActivity> activityRef;

        private PreviewHandler(RestoreActivity restoreActivity) {
            this.activityRef = new WeakReference<RestoreActivity>(restoreActivity);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            RestoreActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone are dropped before any view is
            // touched.
            if (CompatUtil.isActivityDestroyed(activity)) {
                return;
            }

            switch (message.what) {
                case 0:
                    activity.loadingDialog.hide();

                    // fit the restored bitmap into the preview area, keeping its aspect ratio
                    float ratio = activity.restoredBitmap.getWidth() * 1f
                            / activity.restoredBitmap.getHeight();

                    int width = 0;
                    // Example: bounds of 1080x1500 have ratio 0.72. A 2000x1000 result has ratio
                    // 2, which is wider, so width = min(1080, 2000) = 1080. A 1000x2000 result has
                    // ratio 0.5, so width = min(1500, 2000) * 0.5 = 750. The bitmap is never
                    // widened past its own size.
                    if (ratio > activity.maxWidth * 1f / activity.maxHeight) {
                        width = Math.min(activity.maxWidth,
                                activity.restoredBitmap.getWidth());
                    } else {
                        width = (int) (Math.min(activity.maxHeight,
                                activity.restoredBitmap.getHeight()) * ratio);
                    }

                    Bitmap bitmap = DrawableUtil.scaleToWidth(activity.restoredBitmap, width);
                    // setPreviewBitmap also updates imageWidth, so the next crop maps against the
                    // restored bitmap's preview.
                    activity.setPreviewBitmap(bitmap);
                    break;
                case 1:
                    activity.loadingDialog.hide();
                    String msg = (String) message.obj;
                    // Shows the exception message from the worker thread with an empty title and a
                    // single acknowledge button.
                    new WarningDialog(activity, "", msg,
                            activity.getString(R.string.warning_i_know), "").show();
                    break;
            }
        }
    }

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_restore);

        handler = new PreviewHandler(this);
        // Must exist before any enhancement thread is built, because their constructors call show
        // on it.
        loadingDialog = new LoadingDialog(this, true, true);

        Intent intent = getIntent();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_title);

        int themeColor = ThemeColors.getThemeColor();
        boolean compactScreen = DeviceUtils.setStatusBarColor(this, themeColor);
        ViewGroup.LayoutParams titleParams = layout.getLayoutParams();

        if (compactScreen) {
            titleParams.height = DeviceUtils.dp2px(35.0f);
        } else {
            titleParams.height = DeviceUtils.dp2px(50.0f);
        }

        TextView titleView = (TextView) findViewById(R.id.tv_title);

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);

        AppUtils2.applyToolbarStyle(layout, titleView,
                (ImageView) findViewById(R.id.iv_back));

        ImageView finishImageView = (ImageView) findViewById(R.id.iv_finish);
        finishImageView.setImageDrawable(DrawableUtil.createTintedSelector(0xffffffff,
                0x44ffffff, R.drawable.member_gou, R.drawable.member_gou,
                android.R.attr.state_pressed));

        LinearLayout finishLayout = (LinearLayout) findViewById(R.id.ll_finish);
        finishLayout.setOnClickListener(this);

        TextView hintView = (TextView) findViewById(R.id.tv_hint);
        hintView.setTextSize(DeviceUtils.isSmallScreen() ? 13 : 14);

        TextView colorView = (TextView) findViewById(R.id.tv_color);
        colorView.setTextColor(DrawableUtil.createColorStateList(0xffffffff,
                0x44ffffff, android.R.attr.state_pressed));
        colorView.setOnClickListener(this);
        colorView.setTextSize(DeviceUtils.isSmallScreen() ? 13 : 15);

        TextView clarityView = (TextView) findViewById(R.id.tv_clarity);
        clarityView.setTextColor(DrawableUtil.createColorStateList(0xffffffff,
                0x44ffffff, android.R.attr.state_pressed));
        clarityView.setOnClickListener(this);
        clarityView.setTextSize(DeviceUtils.isSmallScreen() ? 13 : 15);

        TextView originView = (TextView) findViewById(R.id.tv_origin);
        originView.setTextColor(DrawableUtil.createColorStateList(0xffffffff,
                0x44ffffff, android.R.attr.state_pressed));
        originView.setOnClickListener(this);
        originView.setTextSize(DeviceUtils.isSmallScreen() ? 13 : 15);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // Enables the crop view's ratio limit with a cap of 3.0.
        cropImageView.ratioLimited = true;
        cropImageView.setMaxRatio(3.0f);

        // The scan record comes as a serialized extra, not from the database, and is used without
        // a null check.
        scanProcess = (ScanProcess) intent
                .getSerializableExtra("EXTRA_SCANPROCESS");

        hintView.measure(0, 0);
        int hintHeight = hintView.getMeasuredHeight();
        colorView.measure(0, 0);
        int colorTextHeight = colorView.getMeasuredHeight();

        int wHei = DeviceUtils.getScreenHeight();
        int statusHei = DeviceUtils.getStatusBarHeight(this);
        // Same idea as the OCR crop screen, with 40dp reserved instead of 55dp. Example: 1920 - 60
        // - 150 - 50 - 45 - 120 = 1495 at density 3.
        maxHeight = wHei - statusHei - titleParams.height
                - hintHeight - colorTextHeight - DeviceUtils.dp2px(40);
        AppLogger.logMessage(AppLogger.defaultTag, "remainHeight:" + maxHeight + ",wHei:"
                + wHei + ",statusHei:" + statusHei);
        maxWidth = DeviceUtils.getScreenWidth();

        // Always decodes originPath, even when a processed handlePath exists.
        String path = scanProcess.originPath;
        Bitmap bitmap = DrawableUtil.decodeSampled(path, maxWidth,
                maxHeight);
        if (bitmap == null) {
            return;
        }

        setPreviewBitmap(bitmap);
    }

    /**
     * Shows a bitmap in the crop view and records its width as the preview width. The crop view is
     * resized to the bitmap, so crop coordinates are in this bitmap's pixels.
     */
    private void setPreviewBitmap(Bitmap bitmap) {
        cropImageView.setImageBitmap(bitmap);
        imageWidth = bitmap.getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropImageView
                .getLayoutParams();
        params.width = bitmap.getWidth();
        params.height = bitmap.getHeight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;

            case R.id.ll_finish:

                // The same getFile call in RestoreResultActivity resolves this path, which is how
                // the result is handed over. When nothing was enhanced the file is deleted, so the
                // next screen falls back to the original.
                File file = FileUtil.getFile("baidu", "enhance", ".png", false);
                String path = file.getAbsolutePath();
                if (restoredBitmap != null) {
                    FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100,
                            restoredBitmap, path);
                } else {
                    FileUtil.deleteFile(new File(path), true);
                }

                Intent intent = new Intent(RestoreActivity.this,
                        RestoreResultActivity.class);
                intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                // type 1 selects the enhancement branch in RestoreResultActivity.
                intent.putExtra("type", 1);
                startActivityForResult(intent, 1);

                break;

            case R.id.tv_clarity:
            case R.id.tv_color:
                // When this check fails, the user is sent to MemberActivity and no crop is made.
                if (!AppUtils2.isAdAllowed("")) {
                    startActivity(new Intent(this, MemberActivity.class));
                    return;
                }

                RectF rectF = cropImageView.getCroppedRange();

                // Crops from the latest restored bitmap when there is one, so enhancements can be
                // chained. Otherwise it crops from the scan's loaded bitmap.
                Bitmap originalBitmap = restoredBitmap;
                if (restoredBitmap == null) {
                    originalBitmap = scanProcess.loadBitmap(0, 0);
                }
                // Example: a 2000px-wide source over a 1000px preview gives ratio 2. A rectangle
                // at left 50 and width 300 becomes left 100 and width 600.
                float ratio = originalBitmap.getWidth() * 1.0f / imageWidth;
                int originalWidth = (int) (rectF.width() * ratio);
                int originalHeight = (int) (rectF.height() * ratio);
                int originalLeft = (int) (rectF.left * ratio);
                int originalTop = (int) (rectF.top * ratio);
                Bitmap bitmap = DrawableUtil.crop(originalBitmap,
                        originalLeft, originalTop, originalWidth, originalHeight);

                file = new File(FileUtil.getDir(".ocrCrop"),
                        System.currentTimeMillis() + ".png");
                // The crop is written before the size check, so a rejected crop still leaves a
                // file behind.
                FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 50, bitmap,
                        file.getPath());

                // Crops under 64px in either dimension are refused with a toast and no request is
                // sent.
                if (bitmap.getWidth() < 64 || bitmap.getHeight() < 64) {
                    ToastUtils.showToast(getString(R.string.restore_pic_for_restore_to_small));
                    return;
                }

                // The colour and clarity buttons share every step above and differ only in which
                // thread is started.
                if (v.getId() == R.id.tv_color) {
                    new ColorEnhanceThread(file.getPath()).start();
                } else {
                    new ClarityEnhanceThread(file.getPath()).start();
                }
                break;
            case R.id.tv_origin:
                // Reloads the original at preview bounds and discards any enhancement, so later
                // crops and Finish use the original again.
                bitmap = DrawableUtil.decodeSampled(scanProcess.originPath, maxWidth,
                        maxHeight);
                if (bitmap == null) {
                    return;
                }

                setPreviewBitmap(bitmap);
                restoredBitmap = null;
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the Finish button. The result intent from
        // RestoreResultActivity is passed on unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Its constructor runs on the UI thread and shows the loading dialog before start. run then
     * calls restoreImage with its own flag arguments and reports to the handler.
     */
    final class ColorEnhanceThread extends Thread {

        private String path;

        public ColorEnhanceThread(String path) {
            this.path = path;
            loadingDialog.show();
        }

        @Override
        public final void run() {
            // obtainMessage binds the message to the handler. what is 0 on success or 1 with the
            // error text in obj.
            Message message = handler.obtainMessage();
            try {
                restoredBitmap = CloudApi.getInstance()
                        .restoreImage(path, 0, 0, 1);
                message.what = 0;
            } catch (AppException e) {
                e.printStackTrace();
                message.what = 1;
                message.obj = e.getMessage();
            }

            handler.sendMessage(message);
        }
    }

    /**
     * Same flow as ColorEnhanceThread, passing different flag arguments to restoreImage.
     */
    final class ClarityEnhanceThread extends Thread {

        private String path;

        public ClarityEnhanceThread(String path) {
            this.path = path;

            loadingDialog.show();
        }

        @Override
        public final void run() {
            Message message = handler.obtainMessage();
            try {
                restoredBitmap = CloudApi.getInstance()
                        .restoreImage(path, 1, 0, 0);
                message.what = 0;
            } catch (AppException e) {
                e.printStackTrace();
                message.what = 1;
                message.obj = e.getMessage();
            }

            handler.sendMessage(message);
        }
    }
}
