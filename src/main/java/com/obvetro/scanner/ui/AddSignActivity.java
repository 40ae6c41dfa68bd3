/*
 * Lets the user stamp saved signature images onto a scanned page and bake them into the page
 * image. onCreate collects signature files from the ".sign" app directory into a horizontal list,
 * then fits the preview to the page bitmap's aspect once the sticker view has a size. Tapping a
 * list item adds it to the sticker view, and the add button offers handwriting, camera or album
 * sources whose results come back through onActivityResult, where camera and album images pass
 * through a crop step (request 0) that runs OCVUtil.sign and stores a PNG. On completion, each
 * sticker frame is mapped from screen coordinates into page-bitmap pixels, drawn onto the bitmap
 * and saved, and the signs and the file row are written through ScanDatabase.
 */
package com.obvetro.scanner.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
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
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ImageItem;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.Sign;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.OCVUtil;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.CompleteDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.sticker.StickerItem;
import com.obvetro.scanner.widget.sticker.StickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class AddSignActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page being edited, read from the intent extra in onCreate; the completion path reads its
     * image paths and scale values and writes signs back into it.
     */
    private ScanProcess scanProcess;
    private ImageView previewImage;
    private int themeColor;
    RecyclerView recyclerView;
    StickerView stickerView;
    SignAdapter signAdapter;
    /**
     * Absolute paths of the signature images shown in the list; adapter positions index straight
     * into it, so every add or remove here is paired with notifyItemInserted or notifyItemRemoved
     * at the same index.
     */
    List<String> signPaths = new ArrayList<String>();
    /**
     * File the camera app writes to; it is saved and restored across recreation because request 2
     * reads it after the camera returns, possibly into a new instance.
     */
    private String capturePath;

    // Native OpenCV library used by OCVUtil and Imgcodecs
    static {
        try {
            // Runs once when the class loads, before any Mat or Imgcodecs call; an Exception
            // raised here is only logged, not rethrown.
            System.loadLibrary("opencv_java4");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first so a camera result arriving after recreation still finds its file.
        if (savedInstanceState != null) {
            capturePath = savedInstanceState.getString("capturePath");
        }
        setContentView(R.layout.activity_addsign);
        scanProcess = (ScanProcess) getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        // Without a page there is nothing to edit; the layout is shown but no views are wired.
        if (scanProcess == null) {
            return;
        }

        RelativeLayout rl_title = findViewById(R.id.rl_title);
        themeColor = ThemeColors.getThemeColor();
        // The boolean returned when colouring the status bar picks the title height: 35dp when
        // true, 50dp otherwise.
        boolean iscompact = DeviceUtils.setStatusBarColor(this, themeColor);

        ViewGroup.LayoutParams lp = rl_title.getLayoutParams();
        if (iscompact) {
            lp.height = DeviceUtils.dpToPx(35);
        } else {
            lp.height = DeviceUtils.dpToPx(50);
        }
        TextView tv_title = findViewById(R.id.tv_title);
        LinearLayout ll_back = findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        ImageView iv_back = findViewById(R.id.iv_back);

        LinearLayout ll_complete = findViewById(R.id.ll_complete);
        ll_complete.setOnClickListener(this);
        ImageView iv_complete = findViewById(R.id.iv_complete);
        // White icon normally, half-transparent white while pressed.
        StateListDrawable sd = DrawableUtil.createStateDrawable(0xffffffff, 0x88ffffff, R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_pressed);
        iv_complete.setImageDrawable(sd);

        AppUtils2.applyToolbarStyle(rl_title, tv_title, iv_back);

        previewImage = findViewById(R.id.iv_pic);
        LinearLayout ll_bottom = findViewById(R.id.ll_bottom);
        ll_bottom.setBackgroundColor(themeColor);

        TextView tv_add = findViewById(R.id.tv_add);
        StateListDrawable addDrawable = DrawableUtil.createIconDrawable(125, R.drawable.addsign_add);
        int size = DeviceUtils.dpToPx(20);
        addDrawable.setBounds(0, 0, size, size);
        tv_add.setCompoundDrawables(null, addDrawable, null, null);
        tv_add.setOnClickListener(this);
        tv_add.setTextColor(DrawableUtil.createTextColor(0xffffffff, 0x22ffffff, android.R.attr.state_pressed));
        recyclerView = findViewById(R.id.rcv);
        signAdapter = new SignAdapter();
        // The adapter reads this field at bind time, so it sees the list filled below.
        signPaths = new ArrayList<String>();

        File signDir = FileUtil.getAppDir(".sign");
        File[] files = signDir.listFiles();
        // listFiles gives null when the directory is missing or unreadable, leaving the list
        // empty; a file is kept only when DrawableUtil.readText returns non-empty text for it, and
        // order follows listFiles, which is not sorted.
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String text = DrawableUtil.readText(file.getAbsolutePath());
                if (!TextUtils.isEmpty(text)) {
                    signPaths.add(file.getAbsolutePath());
                }
            }
        }

        recyclerView.addItemDecoration(new SpaceItemDecoration());
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(signAdapter);

        stickerView = findViewById(R.id.sticker);
        // View sizes are zero until the first layout pass, so sizing waits for the global layout
        // callback; the listener removes itself first so the work runs once.
        stickerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CompatUtil.removeGlobalLayoutListener(stickerView, this);
                int width = stickerView.getWidth();
                int height = stickerView.getHeight();

                // The page bitmap is decoded for the sticker view's size and then used to fit the
                // preview.
                Bitmap loadBitmap = scanProcess.loadBitmap(width, height);
                previewImage.setImageBitmap(loadBitmap);

                float vWidth = width * 1.0f;
                float vHeight = height * 1.0f;
                float vRatio = vWidth / vHeight;

                int bWidth = loadBitmap.getWidth();
                int bHeight = loadBitmap.getHeight();
                float bRatio = bWidth * 1.0f / bHeight;
                // Fits the bitmap inside the view keeping its aspect. Example: view 1000x1500
                // (ratio 0.667) and bitmap 800x600 (1.333) take the else branch, height =
                // 1000/1.333 = 750, giving 1000x750; a 600x1200 bitmap (0.5) gives width =
                // 0.5*1500 = 750.
                if (vRatio > bRatio) {
                    width = (int) (bRatio * vHeight);
                } else {
                    height = (int) (vWidth / bRatio);
                }

                // The preview's bounds are set to the fitted size; the completion path divides
                // bitmap size by these bounds to get its scale.
                ViewGroup.LayoutParams lp = previewImage.getLayoutParams();
                lp.width = width;
                lp.height = height;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capturePath", capturePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 crop result, 1 album pick, 2 camera capture, 3 handwriting.
        switch (requestCode) {
            case 0:
                // No result-code check here; a missing savePath extra is what ends a cancelled
                // crop.
                if (data == null) {
                    return;
                }
                String path = data.getStringExtra("savePath");
                if (TextUtils.isEmpty(path)) {
                    return;
                }

                OCVUtil ocvUtil = new OCVUtil();
                // The native handle lives only for this one sign call and is released right after
                // it.
                long ptr = ocvUtil.createOCVUtil();
                Mat src = Imgcodecs.imread(path);
                Mat dst = new Mat();
                // src is the cropped image read from disk; the native call writes its output into
                // dst.
                ocvUtil.sign(ptr, src.getNativeObjAddr(), dst.getNativeObjAddr(), false);
                ocvUtil.cleanOCVUtil(ptr);

                ScanImageUtil scanImageUtil = new ScanImageUtil();
                // Timestamp-named PNG in ".sign", the same directory onCreate scans, so it is
                // listed again on the next start.
                String savePath = new File(FileUtil.getAppDir(".sign"), System.currentTimeMillis() + ".png").getAbsolutePath();
                scanImageUtil.saveMat(dst, savePath);

                // The crop output is deleted once the processed copy exists.
                FileUtil.deleteFile(new File(path), true);

                // The size before adding is the new item's index.
                int size = signPaths.size();
                signPaths.add(savePath);
                signAdapter.notifyItemInserted(size);

                break;
            case 1:
                if (resultCode != RESULT_OK || data == null) {
                    return;
                }
                // Only the first selected image is used; null or empty selections end here.
                List<ImageItem> selections = (List<ImageItem>) data.getSerializableExtra("selections");
                if (selections == null || (selections != null && selections.size() <= 0)) {
                    return;
                }
                ImageItem imageItems = selections.get(0);

                String imagePath = imageItems.path;
                // Crop target path; the crop result is handled by request 0, which processes and
                // then deletes it.
                String savePath2 = new File(FileUtil.getAppDir(".sign"), System.currentTimeMillis() + ".png").getAbsolutePath();
                Intent intent1 = new Intent(this, CropActivity.class);
                intent1.putExtra("path", imagePath);
                intent1.putExtra("savePath", savePath2);
                startActivityForResult(intent1, 0);

                break;
            case 2:
                // No result-code check; a cancelled capture is caught by the file being missing or
                // empty.
                File signFile = new File(capturePath);
                if (!signFile.exists() || signFile.length() <= 0) {
                    return;
                }

                String savePath3 = new File(FileUtil.getAppDir(".sign"), System.currentTimeMillis() + ".png").getAbsolutePath();
                Intent intent2 = new Intent(this, CropActivity.class);
                intent2.putExtra("path", capturePath);
                intent2.putExtra("savePath", savePath3);
                startActivityForResult(intent2, 0);

                break;
            case 3:
                if (data == null) {
                    return;
                }
                // Handwritten signatures are listed as returned, without the OpenCV step used for
                // crops.
                String path2 = data.getStringExtra("path");

                if (!TextUtils.isEmpty(path2)) {
                    int size2 = signPaths.size();
                    signPaths.add(path2);
                    signAdapter.notifyItemInserted(size2);
                }
                break;
            default:

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_complete:
                // When isAdAllowed is false for this key, the membership screen opens with the
                // SIGNATURE feature and nothing is saved.
                if (!AppUtils2.isAdAllowed("ADR_SIGN_IS_VIP")) {
                    Intent intent = new Intent(this, MemberActivity.class);
                    intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.SIGNATURE.name());
                    startActivity(intent);
                    return;
                }
                LinkedHashMap<Integer, StickerItem> bank = stickerView.getBank();
                // With no stickers placed, the screen closes as cancelled and nothing is written.
                if (bank.size() <= 0) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }

                // Window positions let a sticker frame, given relative to the sticker view, be
                // moved into the preview's coordinates.
                int[] locationStickerView = new int[2];
                stickerView.getLocationInWindow(locationStickerView);
                int[] locationImageView = new int[2];
                previewImage.getLocationInWindow(locationImageView);

                List<Float> ratios = new ArrayList<Float>();
                Bitmap bitmap = null;
                float ratio;
                boolean useCrop = true;
                // Picks the image to draw on: the handled image (capped at 1700x2000) when
                // current, with ratio = decode scale times handleScale; else the crop image with
                // ratio = cropAngle; else the original image with ratio = its decode scale.
                // decodeBitmap puts the scale at index 0 of ratios. Stored sign coordinates equal
                // bitmap pixels divided by ratio, and useCrop stays true only for the crop image.
                boolean isHandleProcessCurrent = scanProcess.isHandleProcessCurrent();
                if (isHandleProcessCurrent) {
                    bitmap = DrawableUtil.decodeBitmap(scanProcess.handlePath, 1700, 2000, ratios);
                }
                if (bitmap == null) {
                    bitmap = DrawableUtil.decodeBitmap(scanProcess.cropPath);
                    ratio = scanProcess.cropAngle;
                    if (bitmap == null) {
                        // Cleared so index 0 holds the original image's scale, not one left from
                        // the handled decode.
                        ratios.clear();
                        bitmap = DrawableUtil.decodeBitmap(scanProcess.originPath, 1700, 2000, ratios);
                        ratio = ratios.get(0);
                        useCrop = false;
                    }
                } else {
                    ratio = ratios.get(0) * scanProcess.handleScale;
                    useCrop = false;
                }

                // Bitmap pixels per preview pixel on each axis.
                float fx = bitmap.getWidth() * 1.0f / previewImage.getWidth();
                float fy = bitmap.getHeight() * 1.0f / previewImage.getHeight();
                List<Sign> signs = scanProcess.signs;
                if (signs == null) {
                    signs = new ArrayList<Sign>();
                    scanProcess.signs = signs;
                }
                List<Sign> signsCurrent = new ArrayList<Sign>();
                List<Sign> signTemp = new ArrayList<Sign>();

                float previewWidth = 0;
                float previewHeight = 0;
                // The larger factor is the axis that limits the fit; both axes then use it.
                // Example: bitmap 1700x2000 in a 1000x1000 preview gives fx 1.7, fy 2.0, so the
                // else branch: page width 1700/2 = 850, x origin shifted by (1000-850)/2 = 75, fx
                // = 2.0.
                if (fx > fy) {
                    previewWidth = previewImage.getWidth();
                    previewHeight = bitmap.getHeight() * 1.0f / fx;
                    locationImageView[1] = (int) (locationImageView[1] + (previewImage.getHeight() - previewHeight) / 2.0f);
                } else {
                    previewWidth = bitmap.getWidth() * 1.0f / fy;
                    previewHeight = previewImage.getHeight();
                    locationImageView[0] = (int) (locationImageView[0] + (previewImage.getWidth() - previewWidth) / 2.0f);
                    fx = fy;
                }

                for (Integer integer : bank.keySet()) {
                    StickerItem stickerItem = bank.get(integer);
                    RectF frame = stickerItem.frame;

                    double[] dst = new double[4];
                    double[] dstp = new double[4];
                    // Sticker centre measured from the page area's top-left corner.
                    dst[0] = locationStickerView[0] + frame.centerX() - locationImageView[0];
                    dst[1] = locationStickerView[1] + frame.centerY() - locationImageView[1];
                    double wHalf = frame.width() / 2.0f;
                    double hHalf = frame.height() / 2.0f;
                    double xMax = previewWidth - wHalf;
                    double yMax = previewHeight - hHalf;
                    // Clamps the centre so the unrotated frame stays inside the page area; with
                    // page width 850 and frame width 200, x stays within 100..750.
                    if (dst[0] < wHalf) {
                        dst[0] = wHalf;
                    }
                    if (dst[1] < hHalf) {
                        dst[1] = hHalf;
                    }
                    if (dst[0] > xMax) {
                        dst[0] = xMax;
                    }
                    if (dst[1] > yMax) {
                        dst[1] = yMax;
                    }

                    // dstp holds centre and width in bitmap pixels (index 3 stays 0), e.g. centre
                    // x 400 with fx 2.0 gives 800.
                    dstp[2] = frame.width() * fx;
                    dstp[0] = dst[0] * fx;
                    dstp[1] = dst[1] * fx;

                    // Dividing by ratio turns bitmap pixels into stored coordinates; with ratio
                    // 0.5, 800 becomes 1600. dst is persisted in signsCurrent, dstp is drawn now
                    // through signTemp.
                    dst[2] = dstp[2] / ratio;
                    dst[0] = dstp[0] / ratio;
                    dst[1] = dstp[1] / ratio;

                    float rotation = stickerItem.rotation;
                    Sign sign = new Sign();
                    sign.path = stickerItem.sourcePath;
                    sign.pos = dst;
                    sign.rotate = rotation;
                    signsCurrent.add(sign);

                    sign = new Sign();
                    sign.path = stickerItem.sourcePath;
                    sign.pos = dstp;
                    sign.rotate = rotation;
                    signTemp.add(sign);
                }

                ScanImageUtil scanImageUtil = new ScanImageUtil();
                // When the drawing target is not the crop image, the saved signs are turned back
                // into this bitmap's pixels by multiplying by ratio and drawn too; with the crop
                // image, which this method writes stamped output to, only the new stickers are
                // drawn.
                if (!useCrop) {
                    if (signs != null) {
                        for (int i = 0; i < signs.size(); i++) {
                            Sign sign = signs.get(i);
                            Sign signTemp2 = new Sign();
                            signTemp2.path = sign.path;
                            signTemp2.rotate = sign.rotate;
                            double[] pos = sign.pos;
                            if (pos != null) {
                                double[] dp = new double[pos.length];
                                for (int j = 0; j < pos.length; j++) {
                                    dp[j] = pos[j] * ratio;
                                }
                                signTemp2.pos = dp;
                            }
                            signTemp.add(signTemp2);
                        }
                    }
                }
                // When drawStamps returns null, no image is written, but the signs are still saved
                // below.
                Bitmap drawStamps = ScanImageUtil.drawStamps(signTemp, bitmap);
                if (drawStamps != null) {
                    String path = scanProcess.cropPath;
                    // Without a crop path a new JPEG is made in ".handle"; setCrop records the
                    // path and ratio so later loads use the scale the signs were stored with.
                    if (TextUtils.isEmpty(path)) {
                        path = new File(FileUtil.getAppDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                    }
                    FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 50, drawStamps, path);
                    scanProcess.setCrop(path, ratio);
                }

                // The new signs are appended in stored coordinates and the whole process is saved
                // before the file row is updated.
                ScanDatabase db = new ScanDatabase(this);
                db.open();
                signs.addAll(signsCurrent);
                scanProcess.signs = signs;
                db.saveScanProcess(scanProcess);

                // Local name for the same object as the field.
                ScanProcess scanProcess = this.scanProcess;
                int rowId = scanProcess.id;
                // The file row gets the new preview path and ratio; file_url is cleared and pushed
                // reset to 0, and a non-empty previous fileUrl is kept as lastFileUrl.
                ContentValues values = new ContentValues();
                values.put("previewPath", scanProcess.cropPath);
                values.put("previewRatio", scanProcess.cropAngle);
                values.put("updateTime", System.currentTimeMillis());
                values.put("file_url", "");
                values.put("pushed", 0);
                String fileUrl = scanProcess.fileUrl;
                if (!TextUtils.isEmpty(fileUrl)) {
                    values.put("lastFileUrl", fileUrl);
                }
                db.db.update("file", values, "id=?", new String[]{
                        String.valueOf(rowId)});
                db.close();

                // RESULT_OK tells the caller the page image changed.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.tv_add:
                // String resource ids double as menu ids: the listener compares which against
                // them, and the cancel entry (icon 0) matches no branch, so it just closes.
                final List<Integer> titles = new ArrayList<Integer>();
                titles.add(R.string.complete_handwrite);
                titles.add(R.string.complete_takepic_sign);
                titles.add(R.string.complete_album_sign);
                titles.add(R.string.warning_cancel);

                List<Integer> icons = new ArrayList<Integer>();
                icons.add(R.drawable.complete_hand);
                icons.add(R.drawable.complete_camera);
                icons.add(R.drawable.share_photo);
                icons.add(0);

                CompleteDialog completeDialog = new CompleteDialog(this, titles, icons);
                completeDialog.show();
                completeDialog.listener = new CompleteDialog.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int which) {
                        if (which == R.string.complete_album_sign) {
                            Intent intent = null;
                            // A failed album launch shows a toast instead of crashing.
                            try {
                                intent = new Intent(AddSignActivity.this, AlbumActivity.class);
                                intent.putExtra("selectCount", 0);
                                startActivityForResult(intent, 1);
                            } catch (Exception e) {
                                ToastUtils.showToast(getString(R.string.customtoast_not_support));
                                e.printStackTrace();
                            }
                        } else if (which == R.string.complete_handwrite) {
                            Intent intent = new Intent(AddSignActivity.this, SignActivity.class);
                            // Request 3 returns the handwritten signature path.
                            startActivityForResult(intent, 3);
                        } else if (which == R.string.complete_takepic_sign) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File signFile = new File(FileUtil.getAppDir(".origin"),
                                    System.currentTimeMillis() + ".jpg");
                            // Targets from API 24 need a content URI through the FileProvider
                            // authority packageName + ".fileProvider" plus a read grant; older
                            // ones take a file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // 如果在Android7.0以上,使用FileProvider获取Uri
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri uri = FileProvider.getUriForFile(AddSignActivity.this,
                                        getPackageName() + ".fileProvider", signFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            } else {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(signFile));
                            }
                            // Set before launching so request 2 can find the captured file.
                            capturePath = signFile.getAbsolutePath();
                            startActivityForResult(intent, 2);
                        }

                    }
                };
                break;
        }
    }

    /**
     * Shows each signature path as a thumbnail; tapping one adds it to the sticker view, and its
     * delete button removes both the file and the entry.
     */
    final class SignAdapter extends RecyclerView.Adapter<SignAdapter.SignViewHolder> {

        private int itemWidth;
        private int itemHeight;

        /**
         * Items are 100dp squares; these bounds are also used when decoding thumbnails.
         */
        public SignAdapter() {
            itemWidth = DeviceUtils.dpToPx(100);
            itemHeight = itemWidth;
        }

        final class SignViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private ImageView deleteButton;
            private View deleteBackground;

            private SignViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv);
                deleteButton = itemView.findViewById(R.id.iv_delete);
                deleteBackground = itemView.findViewById(R.id.v_deleteBg);
            }
        }

        @Override
        public SignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rounded white 5dp background behind the image, pressed-state close icon, translucent
            // black behind the delete button.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_addsign, parent, false);
            SignViewHolder signViewHolder = new SignViewHolder(itemView);
            GradientDrawable bg;
            bg = DrawableUtil.createRoundedDrawable(0xffffffff, (float) DeviceUtils.dpToPx(5));
            CompatUtil.setViewBackground(signViewHolder.imageView, bg);
            StateListDrawable delete = DrawableUtil.createStateDrawable(0xffffffff, 0x88ffffff, R.drawable.camera_close, R.drawable.camera_close, android.R.attr.state_pressed);
            signViewHolder.deleteButton.setImageDrawable(delete);
            bg = DrawableUtil.createSolidDrawable(0x44000000);
            CompatUtil.setViewBackground(signViewHolder.deleteBackground, bg);
            return signViewHolder;
        }

        @Override
        public void onBindViewHolder(SignViewHolder holder, int position) {
            // An empty path sets a null bitmap, clearing any image left in a recycled holder.
            String path = signPaths.get(position);
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(path)) {
                bitmap = DrawableUtil.decodeThumbnail(path, itemWidth, itemHeight);
            }
            holder.imageView.setImageBitmap(bitmap);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time because inserts and removes shift
                    // items without rebinding; a negative result means the view is no longer
                    // bound.
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (position >= 0) {
                        String path = signPaths.get(position);
                        Bitmap bitmap = DrawableUtil.decodeBitmapScaled(path, 1);
                        double[] info = new double[4];
                        info[0] = 0;
                        info[1] = 0;
                        // The longer side becomes 100dp and the other keeps the aspect. Example: a
                        // 400x200 image where 100dp is 300px gives 300x150, placed at 0,0 with
                        // rotation 0.
                        if (bitmap.getWidth() > bitmap.getHeight()) {
                            info[2] = DeviceUtils.dpToPx(100);
                            info[3] = 1.0 * info[2] / bitmap.getWidth() * bitmap.getHeight();
                        } else {
                            info[3] = DeviceUtils.dpToPx(100);
                            info[2] = 1.0 * info[3] / bitmap.getHeight() * bitmap.getWidth();
                        }
                        stickerView.addSticker(bitmap, path, info, 0f);
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the item's root view is expected as the button's parent
                    View itemView;
                    do {
                        if (v.getParent() == null) {
                            itemView = null;
                            break;
                        }
                        itemView = (View) v.getParent();
                    } while (itemView.getId() != R.id.rl_parent);
                    if (itemView != null) {
                        // Deletes the image from disk, then removes the entry and notifies that
                        // same index so later items shift.
                        int position = recyclerView.getChildAdapterPosition(itemView);
                        if (position >= 0) {
                            String path = signPaths.get(position);
                            FileUtil.deleteFile(new File(path), false);
                            signPaths.remove(position);
                            signAdapter.notifyItemRemoved(position);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows signPaths directly.
            return signPaths.size();
        }
    }

    /**
     * Puts 5dp on every side of each item, so neighbours sit 10dp apart.
     */
    public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int p = DeviceUtils.dpToPx(5);
            outRect.set(p, p, p, p);
        }
    }

}
