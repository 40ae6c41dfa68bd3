/*
 * Shows a captured page for the user to confirm, then stores it as a new document row and, on
 * save, also exports an image file. onCreate reads the "type" extra: type 0 previews the cropped
 * image, and type 1 previews the image at enhancedPath (or the original if that fails to decode)
 * and later copies it into the process's handle path. Tapping save or finish shows the loading
 * dialog and starts a SaveThread. Save first requests storage permissions, and for type 0 it also
 * runs quota and watermark checks. SaveThread inserts the ScanProcess into ScanDatabase and
 * returns it through setResult on the launching intent. On save it also copies a rendered file
 * into the save directory and asks the media scanner to index it.
 */
package com.obvetro.scanner.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.RemoveWatermarkDialog;
import com.obvetro.scanner.widget.ShareDialog2;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.database.ScanDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnapShotResultActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Read from the "EXTRA_SCANPROCESS" extra; SaveThread changes its handle path, dirty flag and
     * id, then sends it back as the activity result.
     */
    private ScanProcess scanProcess;
    /**
     * The "type" extra, defaulting to 0; only values 0 and 1 get a preview branch in onCreate and
     * special handling in SaveThread.
     */
    private int sourceType;
    /**
     * Set only for type 1; SaveThread copies this file into the process's handle path before the
     * database insert.
     */
    private String enhancedPath;
    /**
     * Shown when save or finish is tapped, and hidden on the UI thread once saving ends,
     * permission is denied or the member screen opens.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snap_shot_result);

        loadingDialog = new LoadingDialog(this,true,true);
        Intent intent = getIntent();
        sourceType = intent.getIntExtra("type", 0);

        // Decode bounds: the screen size less 40dp of width and 120dp of height, so the preview
        // leaves room for the buttons.
        int imageWidth = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40.0F);
        int imageHeight = DeviceUtils.getScreenHeight() - DeviceUtils.dpToPx(120.0F);

        if (sourceType == 1) {
            scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");

            // The temp file's path becomes enhancedPath and is decoded first; SaveThread later
            // copies from this same path.
            File enhanceTempFile = FileUtil.createTempFile("baidu", "enhance", ".png", false);
            enhancedPath = enhanceTempFile.getAbsolutePath();

            Bitmap originBitmap = DrawableUtil.decodeScaledBitmap(enhancedPath,
                    imageWidth, imageHeight);

            // Falls back to the unenhanced original when the enhanced file yields no bitmap.
            if (originBitmap == null) {
                originBitmap = DrawableUtil.decodeScaledBitmap(scanProcess.originPath,imageWidth,imageHeight);
            }
            // Without any decodable image there is nothing to confirm, so the screen closes at
            // once.
            if (originBitmap == null) {
                ToastUtils.showToast(getString(R.string.customtoast_pic_not_exist));
                finish();
                return;
            }
            ImageView iv_new = ((ImageView)findViewById(R.id.iv_new));
            iv_new.setImageBitmap(originBitmap);
            RelativeLayout perviewRl=(RelativeLayout)findViewById(R.id.rl_perview);
            ViewGroup.LayoutParams params=perviewRl.getLayoutParams();
            // The preview container takes the bitmap's width. Its height is capped at 400dp: at
            // density 3 the cap is 1200px, so a 1500px-tall bitmap gets 1200 and an 800px one
            // keeps 800.
            params.width=originBitmap.getWidth();
            params.height=originBitmap.getHeight() > DeviceUtils.dpToPx(400.0F) ?  DeviceUtils.dpToPx(400.0F) :originBitmap.getHeight();
        }

        //单拍
        if (sourceType == 0) {
            // 获取前页创建的ScanProcess对象
            scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");

            // 将源图解码,并设置显示到ImageView中
            Bitmap originBitmap = DrawableUtil.decodeScaledBitmap(scanProcess.cropPath,
                    imageWidth, imageHeight);

            // Type 0 has no fallback; only the cropped image is tried.
            if (originBitmap == null) {
                ToastUtils.showToast(getString(R.string.customtoast_pic_not_exist));
                finish();
                return;
            }
            RelativeLayout perviewRl=(RelativeLayout)findViewById(R.id.rl_perview);
            ViewGroup.LayoutParams params=perviewRl.getLayoutParams();
            params.width=originBitmap.getWidth();
            // Same 400dp height cap as in the type 1 branch.
            params.height=originBitmap.getHeight() > DeviceUtils.dpToPx(400.0F) ?  DeviceUtils.dpToPx(400.0F) :originBitmap.getHeight();

            ImageView iv = ((ImageView)findViewById(R.id.iv_origin));

            iv.setImageBitmap(originBitmap);

        }

        ImageView iv_close = (ImageView) findViewById(R.id.iv_close);
        Drawable closeIcon = DrawableUtil.createIconDrawable(0xffffff, R.drawable.back, R.drawable.back);
        iv_close.setImageDrawable(closeIcon);
        iv_close.setOnClickListener(this);

        ImageView iv_save = (ImageView) findViewById(R.id.iv_save);
        Drawable saveDrawable = DrawableUtil.createStateDrawable(0x50, R.drawable.snapshot_save);
        CompatUtil.setViewBackground(iv_save, saveDrawable);
        iv_save.setOnClickListener(this);

        ImageView iv_finish = (ImageView) findViewById(R.id.iv_finish);
        Drawable finishDrawable = DrawableUtil.createStateDrawable(0x50, R.drawable.snapshot_done);
        CompatUtil.setViewBackground(iv_finish, finishDrawable);
        iv_finish.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Close behaves like the back key; save and finish share one path that differs only in the
        // permission request and the export step.
        switch (view.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;

            case R.id.iv_save:
            case R.id.iv_finish:

                // Shown before the permission request so it stays up while the system prompt is
                // open; the deny callback hides it again.
                loadingDialog.show();

                if (view.getId() == R.id.iv_save) {
                    // Only save asks for storage access, since only save copies a file into the
                    // shared save directory; finish writes just the database row.
                    String[] permissions = new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // Request code 0 matches the checks in onActivityResult and
                    // onRequestPermissionsResult, which forward results back to PermissionHelper.
                    PermissionHelper.requestPermissions(SnapShotResultActivity.this, 0, new Runnable() {
                        @Override
                        public void run() {

                            new SaveThread(view).start();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.hide();
                        }
                    }, permissions);
                } else {
                    new SaveThread(view).start();
                }

                break;
        }
    }

    /**
     * Runs the file and database work off the UI thread and posts every view change through
     * runOnUiThread. It keeps the tapped view so run can tell save from finish.
     */
    final class SaveThread extends Thread{

        private View view;

        public SaveThread(View v) {
            this.view = v;
        }

        @Override
        public void run() {
            // 单拍
            if (sourceType == 0 && view.getId() == R.id.iv_save) {
                // Type 0 saves go ahead only if the stored count is not -1 (or the remaining count
                // is Integer.MAX_VALUE) and at least one snapshot remains. For example, count 2
                // with 3 remaining passes, count -1 with 3 remaining does not, and 0 remaining
                // never passes.
                int snapshotCount = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
                int remainingShapshotCount = AppUtils2.getRemainingSnapshotCount();
                if ((snapshotCount != -1 || remainingShapshotCount == Integer.MAX_VALUE) && remainingShapshotCount > 0) {
                    // When the watermark tip is due, this thread stops and the dialog decides.
                    // Either dialog button starts a fresh SaveThread for the same view, which runs
                    // these checks again. The loading dialog stays visible meanwhile.
                    if (AppUtils2.shouldShowWatermarkTip()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RemoveWatermarkDialog removeWatermarkDialog = new RemoveWatermarkDialog(SnapShotResultActivity.this);
                                removeWatermarkDialog.show();
                                removeWatermarkDialog.listener = new RemoveWatermarkDialog.RemoveWatermarkListener() {
                                    @Override
                                    public void onMemberUpgrade() {
                                        new SaveThread(view).start();
                                    }

                                    @Override
                                    public void onClose() {
                                        new SaveThread(view).start();
                                    }
                                };
                            }
                        });
                        return;
                    }
                } else {
                    // Blocked branch: stores 0 when nothing remains, otherwise the count plus one.
                    // It then opens MemberActivity tagged with the SINGLESHOT feature, without
                    // writing anything.
                    if (remainingShapshotCount <= 0) {
                        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", 0);
                    } else {
                        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", snapshotCount + 1);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SnapShotResultActivity.this, MemberActivity.class);
                            intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.SINGLESHOT.name());
                            startActivity(intent);
                            loadingDialog.hide();
                        }
                    });
                    return;
                }
            }

            // Type 1 keeps its enhanced image as the processed file. If the process has no handle
            // path yet, a new one is made in the ".handle" directory, named by the current
            // milliseconds with ".png".
            if (sourceType == 1) {
                String handlePath = scanProcess.handlePath;
                if (TextUtils.isEmpty(handlePath)) {
                    File f = new File(FileUtil.getHandleDir(".handle"), System.currentTimeMillis() + ".png");
                    handlePath = f.getAbsolutePath();
                }
                FileUtil.copyFile(enhancedPath, handlePath);
                // Marks the process as changed so the "fixed" column below stores 1.
                scanProcess.dirty = true;
                scanProcess.setHandlePath(handlePath, false, -1.0F);

            }

            // 保存到数据库中
            ScanDatabase database = new ScanDatabase(SnapShotResultActivity.this);
            // The database is opened and closed within this thread for a single insert.
            database.open();
            ContentValues cv = new ContentValues();
            cv.put("originPath", scanProcess.originPath);
            // One timestamp feeds createTime, displayOrder and the generated name, so new
            // documents sort in creation order.
            long nowTime = System.currentTimeMillis();
            cv.put("createTime", nowTime);
            cv.put("displayOrder", nowTime);
            cv.put("points", scanProcess.pointsToJson());
            // 日期格式化
            SimpleDateFormat dateFormat = DateFormatUtils.getChinaDateFormat("yyyy-MM-dd HH.mm.ss");
            // The name is "New File " (or its Chinese form when the device language is Chinese)
            // followed by the time as yyyy-MM-dd HH.mm.ss, with dots instead of colons in the
            // time.
            cv.put("name", (DeviceUtils.isChineseLanguage()?"新文件 ":"New File ") + dateFormat.format(new Date(nowTime)));
            cv.put("previewPath", scanProcess.cropPath);
            cv.put("previewRatio", scanProcess.cropAngle);
            cv.put("finalPath", scanProcess.handlePath);
            cv.put("handleProcess", scanProcess.getHandleProcess());
            cv.put("handleRatio", scanProcess.handleScale);
            cv.put("parent_id", scanProcess.parentId);
            cv.put("directory", scanProcess.directory);
            cv.put("fixed", scanProcess.dirty?1:0);
            // The filter column is left out entirely when the process has no filter.
            if (scanProcess.filter != null) {
                cv.put("filter", scanProcess.filter.index);
            }
            cv.put("pushed", 0);
            // The new row id is narrowed to int and stored on the process, so the caller gets back
            // a process that carries its database id.
            long rowId = database.insert(cv);
            scanProcess.id = (int) rowId;
            database.close();

            // The launching intent is reused as the result, with the updated process under the
            // same extra key; -1 is RESULT_OK.
            Intent i = getIntent ();

            i.putExtra("EXTRA_SCANPROCESS",scanProcess);

            setResult(-1, i);

            // Only save exports an image to shared storage; finish goes straight to closing.
            if (view.getId() == R.id.iv_save) {
                // 单拍
                if (sourceType == 0) {
                    // Read again rather than reusing the earlier value, then incremented once per
                    // completed type 0 save.
                    int snapshotCount = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
                    snapshotCount++;
                    AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", snapshotCount);
                }

                String saveTo;
                if (view.getId() == 1) {
                    String originPath = scanProcess.handlePath;

                    File f = new File(FileUtil.getSaveDir(), System.currentTimeMillis() + ".jpg");
                    saveTo = f.getAbsolutePath();
                    FileUtil.copyFile(originPath, saveTo);
                } else {
                    String originPath;
                    // Renders the process with the current compression setting, adding the normal
                    // watermark for non-VIP users. The untouched handle file is exported only when
                    // compression is the original setting and there is no watermark; otherwise the
                    // path in scanProcess.remark is copied.
                    ScanImageUtil scanImageUtil = new ScanImageUtil();
                    ShareDialog2.ReduceConfig reduceConfig = ScanImageUtil.getCompressQuality();
                    boolean showWatermark = !AppUtils2.isVipUser();
                    scanImageUtil.processAndSave(scanProcess, reduceConfig, false,
                            showWatermark?ScanImageUtil.WaterType.Normal:null);
                    if (reduceConfig == ShareDialog2.originConfig && !showWatermark) {
                        originPath = scanProcess.handlePath;
                    } else {
                        originPath = scanProcess.remark;
                    }

                    // The exported file is named by the current milliseconds with ".jpg" in the
                    // save directory.
                    File f = new File(FileUtil.getSaveDir(), System.currentTimeMillis() + ".jpg");
                    saveTo = f.getAbsolutePath();
                    FileUtil.copyFile(originPath, saveTo);
                }

                // 通知系统相册更新
                if (Build.VERSION.SDK_INT >= 19) {
                    // On API level 19 and above the single new file is scanned; older versions
                    // broadcast a media-mounted intent for the whole external storage root.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(new File(saveTo)));
                    sendBroadcast(mediaScanIntent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(getString(R.string.customtoast_save_suc));
                    }
                });
            }

            // Reached after both save and finish; hides the dialog and closes on the UI thread,
            // after setResult has already run on this thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.hide();
                    finish();
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 (the storage request from onClick) is passed on to PermissionHelper,
        // here for the return from the settings screen.
        if (requestCode == 0) {
            PermissionHelper.onSettingsResult(this, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results for code 0 go to PermissionHelper, which received the grant and deny
        // callbacks in onClick.
        if (requestCode == 0) {
            PermissionHelper.onPermissionsResult(this, requestCode, permissions);
        }
    }
}
