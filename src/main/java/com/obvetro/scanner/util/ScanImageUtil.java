/*
 * Turns scanned pages into finished images and files. loadScaledBitmap drives the edit pipeline:
 * it decodes an edited handle file or the original (downloading it if needed), then for a clean
 * page crops and warps it through native OpenCV helpers, applies an index filter, then GPUImage
 * adjustments, then stamp images. processAndSave writes that result to the handle path, optionally
 * watermarks it, and writes a sized JPEG copy whose path goes into process.remark. exportScans
 * walks folders recursively, copies each page's chosen file into the export directory and asks the
 * media scanner to index it. Downloads block the calling thread on a latch for up to 200 seconds,
 * and path changes are written back to ScanDatabase through a connection opened and closed per
 * update.
 */
package com.obvetro.scanner.util;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.widget.ShareDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public final class ScanImageUtil {
    static {
        // Loads the OpenCV Java binding and the app's native library once, when the class is first
        // used, before any Mat or native helper call below runs.
        try {
            System.loadLibrary("opencv_java4");
            System.loadLibrary("native-lib");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }
    }

    /**
     * Normal is the only constant; processAndSave treats a null WaterType as "no watermark", which
     * exportScans passes for VIP users.
     */
    public enum WaterType {
        Normal,
    }

    /**
     * Creates a native helper handle, asks it for the corner entries of src, and frees the handle
     * before inspecting the result. A 4x2 array comes back only when exactly four entries are
     * found, and any other count yields null. Each row refers to the returned double[] itself
     * rather than a copy. An entry that is not a double[] leaves its row as the zero-filled
     * default.
     */
    public static double[][] detectCorners(Mat src) {
        OCVUtil ocvUtil = new OCVUtil();
        long ptr = ocvUtil.createOCVUtil();
        double[][] dst = null;
        Object[] found = ocvUtil.getTransformedImageArray(src.nativeObj, false, 0, ptr);
        ocvUtil.cleanOCVUtil(ptr);
        if (found != null && found.length == 4) {
            dst = new double[4][2];
            for (int index = 0; index < found.length; index++) {
                if (found[index] instanceof double[]) {
                    double[] corners = (double[]) found[index];
                    dst[index] = corners;
                }
            }
        }
        return dst;
    }

    /**
     * Two native passes share one helper handle: cutRect fills an intermediate Mat from src and
     * the corners, then transformTs builds the returned Mat from that intermediate. Both src and
     * the intermediate are released here, so the caller owns only the result and must not reuse
     * src.
     */
    public static Mat cropAndWarp(double[][] corners, Mat src) {
        OCVUtil ocvUtil = new OCVUtil();
        long ptr = ocvUtil.createOCVUtil();
        Mat gray = new Mat();
        ocvUtil.cutRect(ptr, gray.nativeObj, src.nativeObj, corners);

        Mat dst = new Mat();
        ocvUtil.transformTs(ptr, dst.nativeObj, gray.nativeObj, corners);

        ocvUtil.cleanOCVUtil(ptr);

        src.release();
        gray.release();

        return dst;
    }

    /**
     * Passes the same native object as input and output, so src is filtered in place; a helper
     * handle is created and freed on every call.
     */
    public static void applyFilterByIndex(int index, Mat src) {
        OCVUtil ocvUtil = new OCVUtil();
        long ptr = ocvUtil.createOCVUtil();
        ocvUtil.filterByIndex(ptr, src.nativeObj, src.nativeObj, index, false);
        ocvUtil.cleanOCVUtil(ptr);
    }

    /**
     * Allocates an ARGB_8888 bitmap of the Mat's size and copies pixels with premultiplied alpha.
     * When isGrey is set, red and blue are swapped in src itself first, so the caller's Mat is
     * changed.
     */
    public static Bitmap matToBitmap(Mat src, boolean isGrey) {
        Bitmap dst = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
        if (isGrey) {
            Imgproc.cvtColor(src, src, Imgproc.COLOR_RGBA2BGRA);
        }
        Utils.matToBitmap(src, dst, true);
        return dst;
    }

    public static Mat bitmapToMat(Bitmap src) {
        Mat dst = new Mat();
        Utils.bitmapToMat(src, dst);
        return dst;
    }

    /**
     * Converts like bitmapToMat, then swaps the red and blue channels of the new Mat in place.
     */
    public static Mat bitmapToGrayMat(Bitmap src) {
        Mat dst = new Mat();
        Utils.bitmapToMat(src, dst);
        Imgproc.cvtColor(dst, dst, Imgproc.COLOR_RGBA2BGRA);
        return dst;
    }

    /**
     * OpenCV picks the encoder from the extension of targetPath; the boolean result of imwrite is
     * discarded.
     */
    public static void saveMat(Mat src, String targetPath) {
        Imgcodecs.imwrite(targetPath, src);
    }

    /**
     * Maps each Adjust's type and value to a GPU filter through FilterFactory, keeping list order,
     * then renders them all in one pass. Returns null for a null or empty list, which callers
     * treat as "keep the current bitmap".
     */
    private static Bitmap applyFilterList(List<com.obvetro.scanner.model.Adjust> list, Bitmap bitmap) {
        List<GPUImageFilter> filterList = new ArrayList<>();
        Bitmap retBmp = null;
        if (list != null && list.size() > 0) {
            new FilterFactory();
            GPUImageFilter instance = null;
            for (int i = 0; i < list.size(); i++) {
                com.obvetro.scanner.model.Adjust adjust = list.get(i);
                instance = FilterFactory.createFilter(adjust.type, adjust.value);
                filterList.add(instance);
            }
            retBmp = applyGpuFilters(filterList, bitmap);
        }
        return retBmp;
    }

    /**
     * Grouping runs every filter in list order within a single render of bitmap; a missing or
     * zero-width result becomes null so callers can fall back to their input.
     */
    public static Bitmap applyGpuFilters(List<GPUImageFilter> filterList, Bitmap bitmap) {
        GPUImage gpuFilter = new GPUImage(MyApplication.getInstance());
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        for (int i = 0; i < filterList.size(); i++) {
            group.addFilter(filterList.get(i));
        }
        gpuFilter.setFilter(group);
        gpuFilter.setImage(bitmap);
        Bitmap ad = gpuFilter.getBitmapWithFilterApplied();
        if (ad != null && ad.getWidth() > 0) {
            return ad;
        } else {
            return null;
        }

    }

    public static Bitmap drawStamps(List<com.obvetro.scanner.model.Sign> signList, Bitmap bitmap) {
        // signList must not be null; an empty list returns null rather than a copy, so callers
        // keep their own bitmap.
        if (signList.size() <= 0) {
            return null;
        }
        Bitmap ad = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas temp = new Canvas(ad);
        temp.drawBitmap(bitmap, 0, 0, null);
        com.obvetro.scanner.model.Sign sign = null;
        double[] pos = null;
        float angle = 0;
        Bitmap drawable = null;
        // pos is read as [centerX, centerY, scale]: each stamp is scaled by pos[2], rotated only
        // when the angle is not a multiple of 360, then centered on (pos[0], pos[1]). For example,
        // a stamp that is 200x80 after scaling, with pos {500, 300, ...}, gets its top-left corner
        // at (400, 260).
        for (int i = 0; i < signList.size(); i++) {
            sign = signList.get(i);
            pos = sign.pos;
            angle = sign.rotate;
            String path = sign.path;
            MyApplication.getInstance();
            drawable = DrawableUtil.loadBitmap(path, 1f);
            // A stamp whose file fails to load, scale or rotate is skipped silently rather than
            // reported.
            if (drawable != null) {
                drawable = DrawableUtil.scaleBitmap(drawable, (float) pos[2]);
                if (drawable != null) {
                    if (angle % 360 != 0) {
                        drawable = DrawableUtil.rotateBitmap(drawable, angle);
                    }
                    if (drawable != null) {
                        temp.drawBitmap(drawable, (float) pos[0] - drawable.getWidth() / 2.0f, (float) pos[1] - drawable.getHeight() / 2.0f, null);
                    }
                }
            }
        }
        temp.save();
        temp.restore();
        return ad;
    }

    /**
     * 下载 缩略图
     */
    public final String downloadThumbnail(final com.obvetro.scanner.model.ScanProcess process, final List<String> errors) {
        // The result path is returned even when errors were recorded, so callers must check
        // errors; it is "" only when the URL is empty.
        String url = process.fileUrl;
        String retPath = "";
        if (TextUtils.isEmpty(url)) {
            errors.add("empty file url");
        } else {
            // The cache name is the hash of the bare URL, taken before the resize query is
            // appended, so the same image always maps to the same thumbnail file.
            retPath = new File(FileUtil.getCacheSubDir(".bitmap"), HashUtil.hash(url)).getAbsolutePath();
            url += "?x-oss-process=image/resize,w_300";
            // The latch turns the asynchronous download into a blocking call: either callback
            // counts down once, and the wait is capped at 200 * 1000 ms, i.e. 200 seconds.
            final CountDownLatch latch = new CountDownLatch(1);
            FileDownloader.getInstance().downloadResized(url, retPath, new FileDownloader.DownloadCallback() {
                @Override
                public void onFailure(String error) {
                    errors.add(TextUtils.isEmpty(error) ? "未知错误" : error);
                    latch.countDown();
                }

                @Override
                public void onSuccess(String path, String url) {
                    latch.countDown();
                }
            });
            // Starting at 1 makes an interrupted wait, which skips reading the count, report "time
            // out"; after a normal wait, a count above zero means no callback arrived in time.
            long timeRemain = 1;
            try {
                latch.await(200 * 1000, TimeUnit.MILLISECONDS);
                timeRemain = latch.getCount();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (timeRemain > 0) {
                errors.add("time out");
            }
        }
        return retPath;
    }

    /**
     * 下载 原图
     */
    public final void downloadOriginal(final com.obvetro.scanner.model.ScanProcess process, final List<String> errors) {
        // Reports problems only by appending to errors; the caller checks that list afterwards.
        String url = process.fileUrl;
        if (TextUtils.isEmpty(url)) {
            errors.add("empty file url");
            return;
        }
        String originPath = process.originPath;
        // With no origin path yet, a timestamped file under ".origin" is chosen and stored on both
        // the in-memory process and its database row before downloading, so later calls reuse the
        // same target.
        if (TextUtils.isEmpty(originPath)) {
            originPath = new File(FileUtil.getStorageSubDir(".origin"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
            process.originPath = originPath;
            ScanDatabase scanDatabase = new ScanDatabase(MyApplication.getInstance());
            scanDatabase.open();
            ContentValues contentValues = new ContentValues();
            contentValues.put("originPath", originPath);
            scanDatabase.update(contentValues, process.id);
            scanDatabase.close();
        }
        final CountDownLatch latch = new CountDownLatch(1);
        FileDownloader.getInstance().download(url, originPath, new FileDownloader.DownloadCallback() {
            @Override
            public void onFailure(String error) {
                errors.add(TextUtils.isEmpty(error) ? "未知错误" : error);
                latch.countDown();
            }

            @Override
            public void onSuccess(String path, String url) {
                latch.countDown();
            }
        });
        // Same timeout handling as downloadThumbnail: an interrupted or expired wait adds "time
        // out".
        long timeRemain = 1;
        try {
            latch.await(200 * 1000, TimeUnit.MILLISECONDS);
            timeRemain = latch.getCount();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (timeRemain > 0) {
            errors.add("time out");
        }
        // Any entry in errors, including ones the caller added earlier, skips this step.
        // Otherwise, if no handle path exists, the original is copied to a new handle file with
        // ratio 1 and stored as finalPath, so editing starts from the full original.
        if (errors.size() <= 0 && TextUtils.isEmpty(process.handlePath)) {
            String handlePath = new File(FileUtil.getStorageSubDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
            process.setHandlePath(handlePath, false, 1);
            FileUtil.copyFile(originPath, handlePath);
            ScanDatabase database = new ScanDatabase(MyApplication.getInstance());
            database.open();
            ContentValues values = new ContentValues();
            values.put("finalPath", handlePath);
            database.update(values, process.id);
            database.close();
        }
    }

    /**
     * Prefers the handle file when process reports it current, decoding it within hdConfig's max
     * area; otherwise rebuilds the page through loadScaledBitmap at ratio 1 and assigns a handle
     * path. The unwatermarked bitmap is written to the handle path at quality 100, then the
     * watermarked and/or area-limited copy goes to a temp JPEG recorded in process.remark. When
     * the handle was not already current, the process row is saved, and without keepBitmap the
     * bitmap is recycled and null is returned.
     */
    public final Bitmap processAndSave(final com.obvetro.scanner.model.ScanProcess process, final ShareDialog2.ReduceConfig quality, boolean keepBitmap, WaterType waterType) {
        String handlePath = process.handlePath;
        boolean isHandleOver = process.isHandleProcessCurrent();
        AppLogger.logMessage("scanner", process.name + ",isHandleOver:" + isHandleOver + ",quality:" + quality + ",waterType:" + waterType);
        Bitmap bitmap = null;
        if (isHandleOver) {
            List<Float> ratioList = new ArrayList<>();
            bitmap = DrawableUtil.decodeBitmap(handlePath, ShareDialog2.hdConfig.maxArea, 1, ratioList);
        }
        if (bitmap == null || bitmap.getWidth() <= 0) {
            List<Float> ratioList = new ArrayList<>();
            ratioList.add(1f);
            boolean hasOrigin = !TextUtils.isEmpty(DrawableUtil.getExistingPath(process.originPath));
            bitmap = loadScaledBitmap(process, ratioList, true);
            if (bitmap != null && bitmap.getWidth() > 0) {
                // save scaled bitmap to handlePath
                if (TextUtils.isEmpty(handlePath)) {
                    handlePath = new File(FileUtil.getStorageSubDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                }
                process.setHandlePath(handlePath, false, ratioList.get(0));
                // A rebuilt bitmap marks the handle current only if no original existed locally
                // before the rebuild; that also skips the database save at the end.
                isHandleOver = !hasOrigin;
            } else {
                isHandleOver = false;
            }
        }
        AppLogger.logMessage("scanner", process.name + "-----------------isHandleOver:" + isHandleOver + ",quality:" + quality + ",bmp:" + bitmap);
        if (bitmap != null && bitmap.getWidth() > 0) {
            // The shared lock keeps handle-file writes made through it from interleaving; this
            // write always happens before watermarking, so the handle file never carries the
            // watermark.
            synchronized (TextUtil.SYN_WRITE_INTO_HANDLEPATH) {
                JpegUtil.native_Compress(bitmap, 100, handlePath);
            }
            String path = new File(FileUtil.getStorageSubDir("temp"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
            // draw watermark
            if (waterType == WaterType.Normal) {
                // addWatermark may return the same instance; only a new bitmap causes the old one
                // to be recycled.
                Bitmap wmBmp = DrawableUtil.addWatermark(bitmap);
                if (wmBmp != bitmap) {
                    bitmap.recycle();
                    System.gc();
                    bitmap = wmBmp;
                }
                // With originConfig, the temp copy is written only in this watermark branch;
                // without a watermark, remark is not updated for originConfig.
                if (quality == ShareDialog2.originConfig && bitmap != null && bitmap.getWidth() > 0) {
                    JpegUtil.native_Compress(bitmap, quality.quality, path);
                    process.remark = path;
                }
            }
            // for other configs, shrink to the config's max area
            if (quality != ShareDialog2.originConfig && bitmap != null && bitmap.getWidth() > 0) {
                // Scaling by sqrt(maxArea / pixels) bounds the area rather than each side: a
                // 3000x4000 bitmap (12,000,000 px) with a maxArea of 3,000,000 gives 0.5, i.e.
                // 1500x2000. A scale of 1 or more keeps the size, but the copy is still written at
                // quality.quality.
                float scale = (float) Math.sqrt(quality.maxArea * 1.0f / (bitmap.getWidth() * bitmap.getHeight()));
                if (scale < 1) {
                    Bitmap scaledBmp = DrawableUtil.resizeBitmap(bitmap, scale, 0);
                    if (scaledBmp != bitmap) {
                        bitmap.recycle();
                        System.gc();
                        bitmap = scaledBmp;
                    }
                }
                JpegUtil.native_Compress(bitmap, quality.quality, path);
                process.remark = path;
            }
        }
        // When keepBitmap is false, callers such as exportScans get null and must read the results
        // from the paths stored on process.
        if (bitmap != null && bitmap.getWidth() > 0 && !isHandleOver) {
            ScanDatabase database = new ScanDatabase(MyApplication.getInstance());
            database.open();
            database.saveProcess(process);
            database.close();
            if (!keepBitmap) {
                bitmap.recycle();
                System.gc();
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * @param ratioList the first element is the scale to decode the original at (1 for the default size);
     *                  on return it holds the scale of the decoded bitmap
     */
    public final Bitmap loadScaledBitmap(final com.obvetro.scanner.model.ScanProcess process, List<Float> ratioList, boolean isForHandlePath) {
        // ratio stays 1.0 in the dirty branch, where the decoder alone fills ratioList.
        float ratio = 1.0f;
        Bitmap bitmap;
        // A dirty process is decoded from its handle file and returned at once, so crop, filter,
        // adjustments and stamps are not reapplied. The 3000/4000 decoder limits are used when
        // building a handle file and 1700/2000 otherwise.
        if (process.dirty) {
            String path = process.handlePath;
            if (isForHandlePath) {
                ratioList.clear();
                bitmap = DrawableUtil.decodeBitmap(path, 3000, 4000, ratioList);
            } else {
                ratioList.clear();
                bitmap = DrawableUtil.decodeBitmap(path, 1700, 2000, ratioList);
            }
            AppLogger.logMessage("scanner", "isFixed:" + process.dirty + ",bitmap:" + (bitmap == null ? "null" : (bitmap.getWidth() + "," + bitmap.getHeight())) + ",ratioList:" + ratioList);
            return bitmap;
        } else {
            // ratioList must hold at least one value here (processAndSave passes [1]). A ratio of
            // exactly 1 uses the limited decode; any other ratio decodes the original scaled by
            // 1/ratio, so 0.5 requests a 2x decode.
            ratio = ratioList.get(0);
            String path = process.originPath;
            if (ratio == 1.0f) {
                if (isForHandlePath) {
                    ratioList.clear();
                    bitmap = DrawableUtil.decodeBitmap(path, 3000, 4000, ratioList);
                } else {
                    ratioList.clear();
                    bitmap = DrawableUtil.decodeBitmap(path, 1700, 2000, ratioList);
                }
            } else {
                ratioList.clear();
                bitmap = DrawableUtil.decodeScaledBitmap(path, 1f / ratio, ratioList);
            }
            // If the original cannot be decoded, it is downloaded, blocking for up to 200 seconds,
            // and decoded again with the same settings; a failed download leaves bitmap null and
            // the method returns null.
            if (bitmap == null) {
                List<String> errors = new ArrayList<>();
                downloadOriginal(process, errors);
                path = process.originPath;
                if (errors.size() <= 0) {
                    if (ratio == 1.0f) {
                        if (isForHandlePath) {
                            ratioList.clear();
                            bitmap = DrawableUtil.decodeBitmap(path, 3000, 4000, ratioList);
                        } else {
                            ratioList.clear();
                            bitmap = DrawableUtil.decodeBitmap(path, 1700, 2000, ratioList);
                        }
                    } else {
                        ratioList.clear();
                        bitmap = DrawableUtil.decodeScaledBitmap(path, 1f / ratio, ratioList);
                    }
                }
            }
        }
        if (bitmap == null) {
            return null;
        }
        AppLogger.logMessage("scanner", "ratioList:" + ratioList + ",ratio:" + ratio + ",bitmap:" + (bitmap.getWidth() + "," + bitmap.getHeight()) + ",isForHandlePath: " + isForHandlePath);
        AppLogger.logMessage("scanner", "filter:" + process.filter + ",adjust:" + process.adjusts + ",sign:" + com.obvetro.scanner.model.Sign.signsToJson(process.signs) + ",point:" + process.getPoints());
        // The decoder's actual scale is re-read, so stored corner points and stamp positions are
        // multiplied by it: with a ratio of 0.5, a corner at (1000, 2000) becomes (500, 1000).
        ratio = ratioList.get(0);
        Mat cropedMat = null;
        // crop and warp perspective
        double[][] points = process.getPoints();
        // Cropping needs exactly four points. If the warp yields an empty Mat, the released input
        // is left with zero width, so the filter step below converts the bitmap afresh.
        if (points != null && points.length == 4) {
            double[][] newPoints = new double[4][2];
            for (int i = 0; i < points.length; i++) {
                for (int j = 0; j < points[i].length; j++) {
                    newPoints[i][j] = points[i][j] * ratio;
                }
            }
            cropedMat = bitmapToMat(bitmap);
            if (cropedMat.width() > 0) {
                Mat warpedMat = cropAndWarp(newPoints, cropedMat);
                if (warpedMat.width() > 0) {
                    cropedMat.release();
                    cropedMat = warpedMat;
                } else {
                    cropedMat.release();
                }
            }
        }
        // apply filter
        com.obvetro.scanner.model.Filter filter = process.filter;
        // The index filter runs on the warped Mat when there is one, otherwise on a new conversion
        // of the whole bitmap.
        if (filter != null) {
            if (cropedMat == null || cropedMat.width() <= 0) {
                cropedMat = bitmapToMat(bitmap);
            }
            if (cropedMat != null && cropedMat.width() > 0) {
                applyFilterByIndex(filter.index, cropedMat);
            }
        }
        // Any non-empty Mat replaces the bitmap and the old one is recycled, which fixes the
        // order: crop, index filter, GPU adjustments, then stamps.
        if (cropedMat != null && cropedMat.width() > 0) {
            bitmap.recycle();
            System.gc();
            bitmap = matToBitmap(cropedMat, false);
            cropedMat.release();
        }
        List<com.obvetro.scanner.model.Adjust> adjusts = process.adjusts;
        if (adjusts != null && adjusts.size() > 0) {
            // A null or empty result from the GPU pass keeps the current bitmap.
            Bitmap bmp = applyFilterList(adjusts, bitmap);
            if (bmp != null && bmp.getWidth() > 0) {
                bitmap.recycle();
                System.gc();
                bitmap = bmp;
            }
        }
        List<com.obvetro.scanner.model.Sign> signs = process.signs;
        // Stamps are copied with every pos value scaled, including the size factor pos[2], so
        // process.signs stays untouched: at ratio 0.5, pos {800, 600, 1.0} becomes {400, 300,
        // 0.5}.
        List<com.obvetro.scanner.model.Sign> tempSignList = new ArrayList<>();
        if (signs != null) {
            for (int i = 0; i < signs.size(); i++) {
                com.obvetro.scanner.model.Sign sign = signs.get(i);
                com.obvetro.scanner.model.Sign signWithRatio = new com.obvetro.scanner.model.Sign();
                signWithRatio.path = sign.path;
                signWithRatio.rotate = sign.rotate;
                if (sign.pos != null) {
                    signWithRatio.pos = new double[sign.pos.length];
                    for (int j = 0; j < sign.pos.length; j++) {
                        signWithRatio.pos[j] = sign.pos[j] * ratio;
                    }
                }
                tempSignList.add(signWithRatio);
            }
        }
        // drawStamps returns null for an empty list, in which case bitmap is returned unchanged.
        Bitmap bmp = drawStamps(tempSignList, bitmap);
        if (bmp != null && bmp.getWidth() > 0) {
            bitmap.recycle();
            System.gc();
            bitmap = bmp;
        }

        return bitmap;
    }

    /**
     * Returns originConfig only when the loaded profile has a non-empty VIP expiry date. A null
     * profile gets hdConfig, and the errors collected while loading are discarded.
     */
    public static ShareDialog2.ReduceConfig getCompressQuality() {
        ArrayList<String> errors = new ArrayList<>();
        com.obvetro.scanner.model.UserProfile userProfile = CloudApi.getInstance().loadAccount(errors, false);
        if (userProfile != null && !TextUtils.isEmpty(userProfile.getValidVipExpireDate())) {
            return ShareDialog2.originConfig;
        }
        return ShareDialog2.hdConfig;
    }

    /**
     * Quality is fetched once per call. A folder entry (directory == 1) is expanded by querying
     * its children and recursing, which fetches quality again for that folder.
     */
    public final void exportScans(List<com.obvetro.scanner.model.ScanProcess> list) {
        List<String> errors = new ArrayList<>();
        ShareDialog2.ReduceConfig quality = getCompressQuality();
        for (int i = 0; i < list.size(); i++) {
            com.obvetro.scanner.model.ScanProcess process = list.get(i);
            if (process.directory == 1) {
                ScanDatabase scanDatabase = new ScanDatabase(MyApplication.getInstance());
                scanDatabase.open();
                List<com.obvetro.scanner.model.ScanProcess> children = scanDatabase.queryChildren(process.id);
                scanDatabase.close();
                exportScans(children);
            } else {
                String cropPath = "";
                // A page without a local original is downloaded first; errors is cleared
                // beforehand so earlier pages' failures don't skip it, and a failed download skips
                // only this page.
                if (TextUtils.isEmpty(DrawableUtil.getExistingPath(process.originPath))) {
                    errors.clear();
                    downloadOriginal(process, errors);
                    if (errors.size() > 0) {
                        continue;
                    }
                }
                // Edited or watermarked pages are rendered through processAndSave without keeping
                // the bitmap. The export source is the handle file for originConfig without a
                // watermark, otherwise the temp copy recorded in remark.
                boolean isWaterMark = !AppUtils2.isVipUser();
                if (process.hasEdits() || isWaterMark) {
                    processAndSave(process, quality, false, isWaterMark ? WaterType.Normal : null);
                    if (quality == ShareDialog2.originConfig && !isWaterMark) {
                        cropPath = process.handlePath;
                    } else {
                        cropPath = process.remark;
                    }
                    // An empty source path leaves cropPath as "", which is still passed to the
                    // media scan below.
                    if (!TextUtils.isEmpty(cropPath)) {
                        String targetPath = new File(FileUtil.getExportDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                        FileUtil.copyFile(cropPath, targetPath);
                        cropPath = targetPath;
                    } else {
                        cropPath = "";
                    }
                } else {
                    // Unedited pages are copied straight from the handle file when dirty, else
                    // from the original. The rotation read from the source is written into the
                    // copy's EXIF orientation, and any failure there is ignored so the copy is
                    // still exported.
                    cropPath = process.dirty ? process.handlePath : process.originPath;
                    String targetPath = new File(FileUtil.getExportDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                    FileUtil.copyFile(cropPath, targetPath);
                    try {
                        ExifInterface exif = new ExifInterface(targetPath);
                        String orientAttr = "" + DrawableUtil.toExifOrientation(DrawableUtil.readDegree(cropPath));
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientAttr);
                        exif.saveAttributes();
                    } catch (Throwable ignored) {
                    }
                    cropPath = targetPath;
                }
                // From KitKat on, only the exported file is scanned; older versions broadcast a
                // media-mounted intent for the whole external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(cropPath));
                    scannerIntent.setData(contentUri);
                    MyApplication.getInstance().sendBroadcast(scannerIntent);
                } else {
                    MyApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }
        }
    }

}
