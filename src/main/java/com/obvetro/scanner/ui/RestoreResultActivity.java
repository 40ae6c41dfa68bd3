/*
 * Shows a processed scan and, when saved or finished, stores it as a new document row and starts
 * HandleService. The "type" extra sets mode. Mode 1 shows the enhanced file RestoreActivity left
 * at a fixed path, or the original if that file cannot be decoded. Mode 0 shows handlePath and
 * closes when it cannot be decoded. Both buttons then copy any enhanced file over handlePath in
 * mode 1, insert the row, start the service and return the updated ScanProcess as an OK result.
 * Save also exports a copy to the save directory and has the media scanner index it, and in mode 0
 * it is limited by a snapshot counter in AppPrefs.
 */
package com.obvetro.scanner.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.widget.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RestoreResultActivity extends BaseActivity implements
        View.OnClickListener {

    private String enhancedPath;
    private ScanProcess scanProcess;
    /**
     * 0 shows handlePath and applies the snapshot quota. 1 shows the enhanced image written by
     * RestoreActivity.
     */
    private int mode = 0;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_restore_result);
        Intent intent = getIntent();

        mode = intent.getIntExtra("type", 0);

        // Preview bounds are the screen less 40dp of width and 205dp of height.
        int width = DeviceUtils.getScreenWidth() - DeviceUtils.dp2px(40);
        int height = DeviceUtils.getScreenHeight() - DeviceUtils.dp2px(205);

        // Mode 1 is handled only here, since the switch below has a case for 0 alone.
        if (mode == 1) {
            scanProcess = (ScanProcess) intent
                    .getSerializableExtra("EXTRA_SCANPROCESS");
            // Resolves the same path RestoreActivity wrote to or deleted.
            File file = FileUtil.getFile("baidu", "enhance", ".png", false);
            enhancedPath = file.getAbsolutePath();
            Bitmap bitmap = DrawableUtil.decodeSampled(enhancedPath, width,
                    height);
            // Falls back to the original when RestoreActivity deleted the enhanced file because
            // nothing was enhanced.
            if (bitmap == null) {
                bitmap = DrawableUtil.decodeSampled(scanProcess.originPath, width, height);
            }
            ((ImageView) findViewById(R.id.iv_new)).setImageBitmap(bitmap);
        }

        // Mode 0 is the only mode whose preview container is resized to the bitmap.
        switch (mode) {
            case 0:
                scanProcess = (ScanProcess) intent
                        .getSerializableExtra("EXTRA_SCANPROCESS");
                Bitmap bitmap = DrawableUtil.decodeSampled(scanProcess.handlePath,
                        width, height);
                if (bitmap == null) {
                    ToastUtils.showToast(getString(R.string.customtoast_pic_not_exist));
                    finish();
                    return;
                }
                ViewGroup.LayoutParams params = ((RelativeLayout) findViewById(R.id.rl_perview))
                        .getLayoutParams();
                params.width = bitmap.getWidth();
                params.height = bitmap.getHeight();

                ImageView originImageView = (ImageView) findViewById(R.id.iv_origin);
                originImageView.setImageBitmap(bitmap);
                break;
        }

        ImageView closeView = (ImageView) findViewById(R.id.iv_close);
        closeView.setImageDrawable(DrawableUtil.createSelector(
                R.drawable.camera_close, R.drawable.camera_close));
        closeView.setOnClickListener(this);

        TextView saveButton = (TextView) findViewById(R.id.tv_save);
        int themeColor = CompatUtil.getColor2(R.color.themeSub);
        // Both buttons share one rounded selector whose pressed state uses the theme colour at
        // half alpha.
        CompatUtil.setViewBackground(saveButton, DrawableUtil.createRoundSelector(themeColor,
                ThemeColors.withAlpha(themeColor, 0.5f),
                new float[]{DeviceUtils.dp2px(30)}, android.R.attr.state_pressed));
        saveButton.setOnClickListener(this);

        TextView finishButton = (TextView) findViewById(R.id.tv_finish);
        CompatUtil.setViewBackground(finishButton, DrawableUtil.createRoundSelector(themeColor,
                ThemeColors.withAlpha(themeColor, 0.5f),
                new float[]{DeviceUtils.dp2px(30)}, android.R.attr.state_pressed));
        finishButton.setOnClickListener(this);

        boolean smallScreen = DeviceUtils.isSmallScreen();
        saveButton.setTextSize(smallScreen ? 14 : 15);
        finishButton.setTextSize(smallScreen ? 14 : 15);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;
            case R.id.tv_finish:
            case R.id.tv_save:
                // The quota applies only to Save in mode 0. Finish and mode 1 skip it.
                if (mode == 0 && v.getId() == R.id.tv_save) {
                    final int count = AppPrefs.getInstance()
                            .getInt("KEY_INT_SNAPSHOT_COUNT");
                    AppLogger.logMessage(AppLogger.defaultTag, "count:" + count);
                    // A stored -1 or no remaining snapshots sends the user to MemberActivity. The
                    // counter is still incremented first, so a stored -1 becomes 0.
                    if (count == -1 || AppUtils2.getRemainingSnapshotCount() <= 0) {
                        AppPrefs.getInstance().putInt(
                                "KEY_INT_SNAPSHOT_COUNT",
                                count + 1);

                        Intent intent = new Intent(RestoreResultActivity.this,
                                MemberActivity.class);

                        startActivity(intent);
                        return;
                    }
                }

                // The file is missing when RestoreActivity deleted it, and then handlePath is left
                // unchanged.
                if (mode == 1 && new File(enhancedPath).exists()) {
                    String path = scanProcess.handlePath;
                    // With no handlePath, a new timestamped file under .handle is assigned, so the
                    // database row and the export below point at the copied image.
                    if (TextUtils.isEmpty(path)) {
                        File newFile = new File(FileUtil.getDir(".handle"),
                                System.currentTimeMillis() + ".png");
                        path = newFile.getAbsolutePath();
                        scanProcess.handlePath = path;
                    }

                    FileUtil.copyFile(enhancedPath, path);
                }

                ScanDatabase db = new ScanDatabase(this);
                db.open();
                ContentValues contentValues = new ContentValues();
                contentValues.put("originPath", scanProcess.originPath);
                long currentTime = System.currentTimeMillis();
                // createTime and displayOrder share one timestamp, so the new row orders by
                // creation time.
                contentValues.put("createTime", currentTime);
                contentValues.put("displayOrder", currentTime);
                contentValues.put("points", scanProcess.pointsToJson());

                SimpleDateFormat simpleDateFormat = DateFormatUtils.getChinaDateFormat(
                        "yyyy-MM-dd HH.mm.ss");
                // The name is a language-dependent prefix plus the time in yyyy-MM-dd HH.mm.ss
                // form.
                contentValues.put("name",
                        (DeviceUtils.isChinese() ? "新文件 " : "New File ")
                                + simpleDateFormat.format(new Date(
                                currentTime)));
                contentValues.put("finalPath", scanProcess.handlePath);
                contentValues.put("parent_id", scanProcess.parentId);
                contentValues.put("directory", scanProcess.directory);
                contentValues.put("pushed", 0);

                // The new row id is written back to scanProcess, narrowed to int, so the returned
                // record refers to the inserted row.
                long id = db.insert(contentValues);
                scanProcess.id = (int) id;

                db.close();

                Intent intent = new Intent(RestoreResultActivity.this,
                        HandleService.class);
                intent.putExtra("type", 1);
                startService(intent);

                // Reuses the launching intent as the result and replaces its EXTRA_SCANPROCESS
                // with the updated record.
                intent = getIntent();
                intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                setResult(RESULT_OK, intent);

                // Only Save exports a copy and updates the snapshot counter. Finish just returns.
                if (v.getId() == R.id.tv_save) {
                    if (mode == 0) {
                        final int count = AppPrefs.getInstance()
                                .getInt("KEY_INT_SNAPSHOT_COUNT");
                        AppPrefs.getInstance().putInt(
                                "KEY_INT_SNAPSHOT_COUNT",
                                count + 1);
                    }

                    String path = scanProcess.handlePath;
                    String newPath = null;
                    if (!TextUtils.isEmpty(path)) {
                        // The export keeps the source file name, so saving the same file again
                        // overwrites the earlier export.
                        File newFile = new File(FileUtil.getSaveDir(),
                                path.substring(path.lastIndexOf("/") + 1));

                        newPath = newFile.getAbsolutePath();
                        FileUtil.copyFile(path, newPath);
                    } else {
                        path = scanProcess.originPath;
                        File newFile = new File(FileUtil.getSaveDir(),
                                path.substring(path.lastIndexOf("/") + 1));

                        newPath = newFile.getAbsolutePath();
                        FileUtil.copyFile(path, newPath);

                        // carry the original orientation over to the exported copy
                        try {
                            ExifInterface exifInterface = new ExifInterface(
                                    newPath);
                            // Any failure while writing the orientation tag is ignored, so the
                            // export still succeeds without it.
                            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION,
                                    DrawableUtil.toExifOrientation(DrawableUtil.readRotation(path))
                                            + "");
                            exifInterface.saveAttributes();
                        } catch (Throwable e) {
                        }

                    }

                    // From API 19 only the exported file is scanned. Older versions broadcast a
                    // remount of the whole external storage.
                    if (Build.VERSION.SDK_INT >= 19) {
                        Intent scanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        scanIntent.setData(Uri.fromFile(new File(newPath)));
                        sendBroadcast(scanIntent);
                    } else {
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse("file://"
                                        + Environment
                                        .getExternalStorageDirectory())));
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ToastUtils.showToast(getString(R.string.customtoast_save_suc));
                        }
                    });
                }

                // Both buttons close the screen after the row is inserted. The OK result set above
                // reaches RestoreActivity, which forwards it.
                finish();
                break;

            default:
                break;
        }
    }
}
