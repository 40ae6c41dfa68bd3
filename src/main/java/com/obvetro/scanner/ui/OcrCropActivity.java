/*
 * Lets the user choose a region of a scan image and passes a cropped copy of that region on to
 * OcrResultActivity for text recognition. onCreate reads the scan record id from the intent and
 * loads the record from ScanDatabase. It then decodes a downsampled preview sized to the space
 * left on screen and sizes the crop view to match it. The preview width is kept in originalWidth
 * so that onClick can scale the chosen rectangle onto the bitmap from loadBitmap(0, 0). An OK
 * result from OcrResultActivity is passed back and closes this screen. Meanwhile a worker thread
 * fetches a remaining count and shows it in place of the icon.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.widget.cropper.CropImageView;

import java.io.File;

public class OcrCropActivity extends BaseActivity implements
        android.view.View.OnClickListener {

    private CropImageView cropImageView;
    private ScanProcess scanProcess;
    private int scanProcessId;

    private TextView ocrCountView;
    private ImageView vipIcon;
    /**
     * Written on the LoadCountThread worker and read inside the Runnable it posts to the UI
     * thread.
     */
    private int ocrCount;
    /**
     * Width in pixels of the decoded preview. It stays 0 when the id is missing or decoding fails,
     * and that makes the OCR button do nothing.
     */
    private int originalWidth;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        setContentView(R.layout.activity_ocrcrop);
        Intent intent = getIntent();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_title);

        int themeColor = ThemeColors.getThemeColor();

        // The boolean returned here picks the 35dp title bar over the 50dp one. The chosen height
        // is also subtracted later when working out the preview space.
        boolean compactScreen = DeviceUtils.setStatusBarColor(this, themeColor);
        ViewGroup.LayoutParams titleParams = layout.getLayoutParams();

        if (compactScreen) {
            titleParams.height = DeviceUtils.dp2px(35.0f);
        } else {
            titleParams.height = DeviceUtils.dp2px(50.0f);
        }

        TextView txTitle = (TextView) findViewById(R.id.tv_title);

        LinearLayout layoutBack = (LinearLayout) findViewById(R.id.ll_back);
        layoutBack.setOnClickListener(this);

        AppUtils2.applyToolbarStyle(layout, txTitle,
                (ImageView) findViewById(R.id.iv_back));

        TextView hintView = (TextView) findViewById(R.id.tv_hint);
        hintView.setTextSize(DeviceUtils.isSmallScreen() ? 13 : 14);
        hintView.setText(R.string.ocrcrop_hint_ocr);

        ImageView ocrImageView = (ImageView) findViewById(R.id.iv_ocr);
        ocrImageView.setImageDrawable(DrawableUtil.createSelector(
                R.drawable.handle_ocr, R.drawable.handle_ocr));

        ocrCountView = (TextView) findViewById(R.id.tv_ocrCount);
        vipIcon = (ImageView) findViewById(R.id.iv_vipocr);

        // Default state until LoadCountThread decides whether a number should replace the icon.
        ocrCountView.setVisibility(View.GONE);
        vipIcon.setVisibility(View.VISIBLE);

        TextView ocrTextView = (TextView) findViewById(R.id.tv_ocr);
        ocrTextView.setTextSize(12);
        ocrTextView.setTextColor(DrawableUtil.createColorStateList(0xeeffffff,
                0x88ffffff, android.R.attr.state_pressed));

        LinearLayout ocrLayout = (LinearLayout) findViewById(R.id.ll_ocr);
        ocrLayout.setOnClickListener(this);
        ocrLayout.setBackgroundColor(themeColor);

        // Started before the scan record is loaded. It only touches the count views, so it does
        // not depend on what follows.
        new LoadCountThread().start();

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        // -1 is the default for a missing extra. The screen closes before any database access.
        scanProcessId = intent.getIntExtra("EXTRA_INT_SCANPROCESS_ID", -1);
        if (scanProcessId == -1) {
            finish();
            return;
        }

        ScanDatabase db = new ScanDatabase(this);
        db.open();
        scanProcess = db.getScanProcess(scanProcessId);
        db.close();

        // Prefer the processed image and fall back to the original when handlePath is null or
        // empty.
        String path = TextUtils.isEmpty(scanProcess.handlePath) ? scanProcess.originPath
                : scanProcess.handlePath;

        // measure(0, 0) passes UNSPECIFIED specs, so each view reports its natural height before
        // layout has run.
        hintView.measure(0, 0);
        int hintHeight = hintView.getMeasuredHeight();
        ocrTextView.measure(0, 0);
        int ocrTextHeight = ocrTextView.getMeasuredHeight();

        int wHei = DeviceUtils.getScreenHeight();
        int statusHei = DeviceUtils.getStatusBarHeight(this);
        // Example: screen 1920, status bar 60, hint 50, 55dp as 165 at density 3, a 50dp title of
        // 150 and OCR text 40 give 1920-60-50-165-150-40 = 1455.
        int remainHeight = wHei - statusHei
                - hintHeight - DeviceUtils.dp2px(55) - titleParams.height
                - ocrTextHeight;
        AppLogger.logMessage(AppLogger.defaultTag, "remainHeight:" + remainHeight + ",wHei:"
                + wHei + ",statusHei:" + statusHei);

        Bitmap bitmap = DrawableUtil.decodeSampled(path,
                DeviceUtils.getScreenWidth(), remainHeight);
        // On failure the crop view stays empty and originalWidth stays 0.
        if (bitmap == null) {
            return;
        }

        cropImageView.setImageBitmap(bitmap);
        originalWidth = bitmap.getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropImageView
                .getLayoutParams();
        // The crop view is sized exactly to the bitmap, so getCroppedRange returns coordinates in
        // preview pixels.
        params.width = bitmap.getWidth();
        params.height = bitmap.getHeight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_ocr:
                if (this.originalWidth == 0) {
                    break;
                }
                RectF rectF = cropImageView.getCroppedRange();

                // map the crop rectangle from the preview size back to the full-size bitmap
                Bitmap   originalBitmap = scanProcess.loadBitmap(0, 0);
                // This still reads the field, because the local originalWidth is declared on the
                // next line. Example: a 3000px-wide bitmap over a 1000px preview gives ratio 3, so
                // a rectangle at left 100 and width 200 becomes left 300 and width 600.
                float ratio = originalBitmap.getWidth() * 1.0f / originalWidth;
                int originalWidth = (int) (rectF.width() * ratio);
                int originalHeight = (int) (rectF.height() * ratio);
                int originalLeft = (int) (rectF.left * ratio);
                int originalTop = (int) (rectF.top * ratio);
                Bitmap bitmap = DrawableUtil.crop(originalBitmap,
                        originalLeft, originalTop, originalWidth, originalHeight);

                // The file name is a millisecond timestamp, so each crop gets its own file in the
                // .ocrCrop directory.
                File tempFile = new File(FileUtil.getDir(".ocrCrop"),
                        System.currentTimeMillis() + ".png");
                FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 50, bitmap,
                        tempFile.getPath());

                Intent intent = new Intent(this, OcrResultActivity.class);
                intent.putExtra("EXTRA_STR_PATH",
                        tempFile.getAbsolutePath());
                intent.putExtra("EXTRA_INT_ID", scanProcessId);
                // Request code 0 is the one checked in onActivityResult.
                startActivityForResult(intent, 0);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome leaves the user here so they can crop again.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Reads the remaining count off the UI thread and only changes the views when there is a
     * number to show.
     */
    final class LoadCountThread extends Thread {

        @Override
        public final void run() {
            ocrCount = AppUtils2.getRemainingOcrCount();

            // Integer.MAX_VALUE keeps the icon. Any other value is shown as text on a drawn
            // background.
            if (ocrCount != Integer.MAX_VALUE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ocrCountView.setVisibility(View.VISIBLE);
                        vipIcon.setVisibility(View.GONE);

                        GradientDrawable shapeBg1 = DrawableUtil
                                .createShapeDrawable(
                                        0xffff0000);

                        CompatUtil.setViewBackground(ocrCountView, shapeBg1);
                        ocrCountView.setText(String.valueOf(ocrCount));
                    }
                });

            } else {
                ocrCountView.setVisibility(View.GONE);
                vipIcon.setVisibility(View.VISIBLE);

            }
        }
    }
}
