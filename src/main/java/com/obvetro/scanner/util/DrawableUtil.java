/*
 * Gathers the app's static image helpers and routes each kind of job through one private worker:
 * readBounds and decode for file decodes, shape for GradientDrawables, drawable and tinted for
 * icon states, scaleAndRotate for bitmap transforms, and toBitmap for non-bitmap resources. Most
 * public methods are one-line delegates, so a change to a worker changes every name that reaches
 * it. Resources and the app label come from MyApplication's instance, so these helpers need the
 * application to exist. File and Base64 failures surface as null, -1 or "" rather than exceptions,
 * and callers test for those values.
 */
package com.obvetro.scanner.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.ui.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Drawable and bitmap helpers: state drawables, shapes, colour lists, bounded decodes, EXIF,
 * Base64. Each job has one body; the other names are the same job under the callers' names.
 * <p>
 * Icon tints and pressed alphas with alpha 0 (Color.TRANSPARENT, 0xFFFFFF) leave the icon as
 * it is. File decodes apply the EXIF orientation, so a page turned by rewriting its EXIF tag
 * shows turned; getImageWidth/Height report the stored (unturned) size.
 */
public final class DrawableUtil {

    /**
     * No bitmap side bound used by the app comes near this. A bound above it is a pixel budget
     * (callers pass 4096 x 3686400, 1024 x 921600, hdConfig.maxArea x 1).
     */
    private static final int MAX_SIDE = 16384;

    /** WeChat refuses thumbnails above 32 KB. */
    private static final int MAX_THUMB_BYTES = 32 * 1024;

    // ------------------------------------------------------------------ paths and sizes

    /** The path if it names a readable image, else "" (also "" for null, folders, text files). */
    public static String resolvePath(String path) {
        // Only the image header is decoded (see readBounds), so the check costs no pixel memory; a
        // video or any other non-image file gives "".
        return getImageWidth(path) > 0 ? path : "";
    }

    /**
     * resolveImagePath and the names below it down to getFileInfo are delegates of resolvePath and
     * keep its "" for anything that is not a readable image.
     */
    public static String resolveImagePath(String path) {
        return resolvePath(path);
    }

    public static String getValidPath(String path) {
        return resolvePath(path);
    }

    public static String getImagePath(String path) {
        return resolvePath(path);
    }

    public static String checkImagePath(String path) {
        return resolvePath(path);
    }

    public static String getExistingPath(String path) {
        return resolvePath(path);
    }

    public static String getFileInfo(String path) {
        return resolvePath(path);
    }

    /** AddSignActivity keeps the .sign files for which this is non-empty, i.e. the images. */
    public static String readText(String path) {
        return resolvePath(path);
    }

    /** Stored pixel width of an image file, or -1 if it cannot be read. */
    public static int getImageWidth(String path) {
        BitmapFactory.Options options = readBounds(path);
        // Both sides must be positive for either getter to succeed, so getImageWidth and
        // getImageHeight agree on which files count. Each call reads the header again, so
        // getImageSizeString reads it twice.
        return options.outWidth > 0 && options.outHeight > 0 ? options.outWidth : -1;
    }

    /** Stored pixel height of an image file, or -1 if it cannot be read. */
    public static int getImageHeight(String path) {
        BitmapFactory.Options options = readBounds(path);
        return options.outWidth > 0 && options.outHeight > 0 ? options.outHeight : -1;
    }

    /** "width+height" of an image or a video (as shown, after the video's rotation), or "". */
    public static String getImageSizeString(String path) {
        int width = getImageWidth(path);
        int height = getImageHeight(path);
        if (width > 0 && height > 0) {
            return width + "+" + height;
        }
        // Reached only when the file is not a decodable image. The isFile check keeps folders and
        // missing paths away from MediaMetadataRetriever.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return "";
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing width or height comes back as null, and parseInt then throws
            // NumberFormatException, which the catch below turns into "".
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Video sides are swapped for a quarter turn so the string shows the played shape: a
            // 1920x1080 clip with rotation 90 gives "1080+1920".
            if ("90".equals(rotation) || "270".equals(rotation)) {
                int t = width;
                width = height;
                height = t;
            }
            return width > 0 && height > 0 ? width + "+" + height : "";
        } catch (Exception e) {
            return "";
        } finally {
            // release sits in finally, so the retriever is freed on every return inside the try,
            // the exception path included; a failure of release itself is ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Callers test for a positive outWidth and outHeight. A missing file skips the decode, and
        // the fields then never hold positive values, so the file reads as unreadable.
        options.inJustDecodeBounds = true;
        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
            BitmapFactory.decodeFile(path, options);
        }
        return options;
    }

    // ------------------------------------------------------------------ EXIF

    /** Clockwise rotation (0, 90, 180, 270) that the file's EXIF orientation asks for; 0 if none. */
    public static int getRotationDegree(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            // ORIENTATION_NORMAL is the default when the tag is absent. Mirrored orientations
            // (flips, transpose, transverse) fall to the default branch and count as 0, so decode
            // applies only pure turns. An unreadable file makes the ExifInterface constructor
            // throw IOException, which also yields 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * getRotationDegrees and the names below it down to readRotation all return
     * getRotationDegree's value, including its 0 for an empty path or an unreadable file.
     */
    public static int getRotationDegrees(String path) {
        return getRotationDegree(path);
    }

    public static int getExifRotation(String path) {
        return getRotationDegree(path);
    }

    public static int getExifDegree(String path) {
        return getRotationDegree(path);
    }

    public static int readDegree(String path) {
        return getRotationDegree(path);
    }

    public static int readExifRotation(String path) {
        return getRotationDegree(path);
    }

    public static int readRotation(String path) {
        return getRotationDegree(path);
    }

    /** EXIF orientation value for a clockwise angle: 0→1, 90→6, 180→3, 270→8 (others → 1). */
    public static int degreeToExifOrientation(int degrees) {
        // The double modulo maps any int angle into 0..359 before matching. For example, -90
        // becomes 270 (ORIENTATION_ROTATE_270, 8) and 450 becomes 90 (6). An angle that is not a
        // right angle, such as 45, gives ORIENTATION_NORMAL.
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * exifOrientationValue, toExifOrientation and degreeToOrientation share
     * degreeToExifOrientation's normalising of negative and oversized angles.
     */
    public static int exifOrientationValue(int degrees) {
        return degreeToExifOrientation(degrees);
    }

    public static int toExifOrientation(int degrees) {
        return degreeToExifOrientation(degrees);
    }

    public static int degreeToOrientation(int degrees) {
        return degreeToExifOrientation(degrees);
    }

    // ------------------------------------------------------------------ file decodes

    /** Full-size decode (EXIF-rotated); null for a null, missing or unreadable file. */
    public static Bitmap decodeBitmap(String path) {
        // A scale of 1 makes the target equal the stored size, so inSampleSize stays 1 and only
        // the EXIF turn can change the pixels.
        return decode(path, 1f, 0, 0, 0, null);
    }

    /**
     * decodeFile and loadBitmap(String) return decodeBitmap(String) unchanged, null cases
     * included.
     */
    public static Bitmap decodeFile(String path) {
        return decodeBitmap(path);
    }

    public static Bitmap loadBitmap(String path) {
        return decodeBitmap(path);
    }

    /**
     * Decodes at 1/divisor of the stored size (2 = half). ratioOut, if given, is cleared and gets
     * decoded/original as element 0.
     */
    public static Bitmap decodeScaledBitmap(String path, float divisor, List<Float> ratioOut) {
        // The divisor becomes decode's scale factor. Divisor 2 on a 4000x3000 file targets
        // 2000x1500, which inSampleSize 2 reaches exactly, so no extra scaling is done and
        // ratioOut gets 0.5.
        return decode(path, 1f / divisor, 0, 0, 0, ratioOut);
    }

    /**
     * decodeBitmap(String, float), loadBitmap(String, float) and decodeBitmapScaled pass no ratio
     * list; the int divisor of decodeBitmapScaled widens to float.
     */
    public static Bitmap decodeBitmap(String path, float divisor) {
        return decodeScaledBitmap(path, divisor, null);
    }

    public static Bitmap loadBitmap(String path, float divisor) {
        return decodeScaledBitmap(path, divisor, null);
    }

    public static Bitmap decodeBitmapScaled(String path, int divisor) {
        return decodeScaledBitmap(path, divisor, null);
    }

    /**
     * Decodes shrunk (never enlarged) to fit maxW x maxH; ratioOut, if given, is cleared and gets
     * decoded/original as element 0. When either bound exceeds any real side length it is a pixel
     * budget instead, and the other number caps the longer side (1 or less: no cap), so
     * (path, 4096, 3686400) and (path, hdConfig.maxArea, 1, list) both mean "at most that many
     * pixels". Null for a null or missing path.
     */
    public static Bitmap decodeBitmap(String path, int maxW, int maxH, List<Float> ratioOut) {
        // In the pixel-budget branch the larger number is the budget, and the smaller one, when
        // above 1, bounds both sides. For (path, 4096, 3686400) on a 5120x2880 file, the side
        // bound gives 0.8 and the budget gives sqrt(3686400/14745600) = 0.5, so the result is
        // 2560x1440. With (path, maxArea, 1, list) the side bound becomes 0, meaning none.
        if (maxW > MAX_SIDE || maxH > MAX_SIDE) {
            int side = Math.min(maxW, maxH) > 1 ? Math.min(maxW, maxH) : 0;
            return decode(path, 0f, side, side, Math.max(maxW, maxH), ratioOut);
        }
        // At or below MAX_SIDE both numbers are plain side bounds on the turned image; 0 or less
        // disables that side's bound.
        return decode(path, 0f, maxW, maxH, 0, ratioOut);
    }

    /**
     * decodeScaled, decodeWithScale and decodeScaledBitmap(String, int, int, List) forward to
     * decodeBitmap unchanged, so they get the pixel-budget switch too.
     */
    public static Bitmap decodeScaled(String path, int maxW, int maxH, List<Float> ratioOut) {
        return decodeBitmap(path, maxW, maxH, ratioOut);
    }

    public static Bitmap decodeWithScale(String path, int maxW, int maxH, List<Float> ratioOut) {
        return decodeBitmap(path, maxW, maxH, ratioOut);
    }

    public static Bitmap decodeScaledBitmap(String path, int maxW, int maxH, List<Float> ratioOut) {
        return decodeBitmap(path, maxW, maxH, ratioOut);
    }

    /** {@link #decodeBitmap(String, int, int, List)} without the ratio. */
    public static Bitmap decodeBitmap(String path, int maxW, int maxH) {
        // All the three-number names from here down to readCompressed end in this call, so each
        // also takes the pixel-budget branch when a bound passes MAX_SIDE.
        return decodeBitmap(path, maxW, maxH, null);
    }

    public static Bitmap decodeThumbnail(String path, int maxW, int maxH) {
        return decodeBitmap(path, maxW, maxH);
    }

    public static Bitmap decodeSampled(String path, int maxW, int maxH) {
        return decodeBitmap(path, maxW, maxH);
    }

    public static Bitmap decodeSampledBitmap(String path, int maxW, int maxH) {
        return decodeBitmap(path, maxW, maxH);
    }

    public static Bitmap decodeScaledBitmap(String path, int maxW, int maxH) {
        return decodeBitmap(path, maxW, maxH);
    }

    public static Bitmap loadThumbnailBitmap(String path, int maxW, int maxH) {
        return decodeBitmap(path, maxW, maxH);
    }

    public static Bitmap loadScaledBitmap(String path, int maxW, int maxH) {
        return decodeBitmap(path, maxW, maxH);
    }

    public static Bitmap loadBitmapScaled(String path, int maxW, int maxH) {
        return decodeBitmap(path, maxW, maxH);
    }

    public static Bitmap readCompressed(String path, int maxW, int maxH) {
        return decodeBitmap(path, maxW, maxH);
    }

    /** Decodes within maxW x maxH and at most maxPixels pixels (PdfExporter's watermark images). */
    public static Bitmap decodeScaledBitmap(String path, int maxW, int maxH, int maxPixels) {
        // This path skips the MAX_SIDE switch, so maxW and maxH are always side bounds and the
        // pixel budget applies on top of them; 0 for any of them means no bound.
        return decode(path, 0f, maxW, maxH, maxPixels, null);
    }

    /** Bounded decode, then turned clockwise by degrees (0: as decoded). */
    public static Bitmap decodeBitmap(String path, int maxW, int maxH, float degrees) {
        // degrees is added on top of the EXIF turn: a file tagged 90 decoded with degrees 90 ends
        // up 180 from its stored orientation. With a multiple of 360, the decoded bitmap is
        // returned as it is.
        return scaleAndRotate(decodeBitmap(path, maxW, maxH), 1f, degrees);
    }

    /**
     * The one file decode: BitmapFactory with inSampleSize, then an exact scale and the EXIF
     * turn. scale > 0 is the wanted decoded/original factor; otherwise the largest factor up to 1
     * that meets the bounds (0 = no bound; maxW/maxH apply to the turned image).
     */
    private static Bitmap decode(String path, float scale, int maxW, int maxH, long maxPixels, List<Float> ratioOut) {
        // ratioOut is cleared first and filled only on success, so an empty list after the call
        // means the decode failed, just like the null result.
        if (ratioOut != null) {
            ratioOut.clear();
        }
        BitmapFactory.Options options = readBounds(path);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int degrees = getRotationDegree(path);
        boolean turned = degrees == 90 || degrees == 270;
        // maxW and maxH bound the shown (turned) size. The targets are worked out in stored
        // orientation because the matrix scales before it rotates.
        int shownW = turned ? height : width;
        int shownH = turned ? width : height;
        double factor = scale;
        // A positive scale is used as given and may enlarge. Otherwise the factor starts at 1, so
        // bounds can only shrink, and each active bound lowers it. Example: a 4000x3000 file
        // tagged 90 with bounds 1080x1920 is shown as 3000x4000, giving min(1, 0.36, 0.48) = 0.36.
        if (factor <= 0) {
            factor = 1;
            if (maxW > 0) {
                factor = Math.min(factor, maxW / (double) shownW);
            }
            if (maxH > 0) {
                factor = Math.min(factor, maxH / (double) shownH);
            }
            if (maxPixels > 0) {
                // The budget is compared with the stored area, which a turn does not change.
                factor = Math.min(factor, Math.sqrt(maxPixels / ((double) width * height)));
            }
        }
        // The tiny addition stops a product that should be whole, but is computed a hair below it,
        // from truncating a pixel short. Math.max stops very small factors from asking for a zero
        // side. In the example above, the targets are 1440x1080.
        int targetW = Math.max(1, (int) (width * factor + 1e-6));
        int targetH = Math.max(1, (int) (height * factor + 1e-6));
        int sample = 1;
        // Sampling doubles while both halved sides still reach the target, so the decode never
        // comes out smaller than wanted and the matrix below only shrinks. For 4000x3000 to
        // 1440x1080, 2000x1500 passes and 1000x750 does not, so inSampleSize is 2.
        while (width / (sample * 2) >= targetW && height / (sample * 2) >= targetH) {
            sample *= 2;
        }
        // A new Options is needed because the bounds-only one still has inJustDecodeBounds set and
        // would return no pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The sampled size usually misses the target (2000x1500 in the example), so an exact scale
        // of 0.72 on both axes is added. The turn follows it in the same matrix, giving 1080x1440.
        if (bitmap.getWidth() != targetW || bitmap.getHeight() != targetH) {
            matrix.postScale(targetW / (float) bitmap.getWidth(), targetH / (float) bitmap.getHeight());
        }
        if (degrees != 0) {
            matrix.postRotate(degrees);
        }
        if (!matrix.isIdentity()) {
            Bitmap out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The check stops the returned bitmap from being recycled if createBitmap hands back
            // its input.
            if (out != bitmap) {
                bitmap.recycle();
            }
            bitmap = out;
        }
        if (ratioOut != null) {
            // The ratio is the decoded width over the stored width, both in stored orientation, so
            // the EXIF turn does not change it: 0.36 in the example.
            ratioOut.add(targetW / (float) width);
        }
        return bitmap;
    }

    // ------------------------------------------------------------------ resource bitmaps

    /**
     * Bitmap of a drawable resource decoded with inSampleSize (values below 1 mean 1); a
     * non-bitmap resource (vector, shape) is drawn at its intrinsic size. Null for resId -1.
     */
    public static Bitmap loadResBitmap(int resId, int sampleSize) {
        // Ids of 0 and below return null at once, without reaching the resource lookup.
        if (resId <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        Bitmap bitmap = BitmapFactory.decodeResource(context().getResources(), resId, options);
        // decodeResource returns null for resources that are not bitmaps, such as vectors and
        // shapes. Those are drawn through toBitmap instead, where sampleSize has no effect.
        return bitmap != null ? bitmap : toBitmap(drawable(resId));
    }

    /**
     * loadBitmap(int, int), createBitmap and loadWelcomeImage return loadResBitmap's result,
     * including null for ids of 0 and below.
     */
    public static Bitmap loadBitmap(int resId, int sampleSize) {
        return loadResBitmap(resId, sampleSize);
    }

    public static Bitmap createBitmap(int resId, int sampleSize) {
        return loadResBitmap(resId, sampleSize);
    }

    public static Bitmap loadWelcomeImage(int resId, int sampleSize) {
        return loadResBitmap(resId, sampleSize);
    }

    /** A resource bitmap scaled, keeping its shape, to the largest size that fits w x h. */
    public static Bitmap loadScaledBitmap(int resId, int width, int height, boolean filter) {
        Bitmap src = loadResBitmap(resId, 1);
        // A null source, or a bound of 0 or less, returns the resource bitmap unscaled.
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }
        // The smaller of the two ratios is taken so the result fits both bounds, and it may
        // enlarge: a 200x100 resource fitted into 1080x1920 gets min(5.4, 19.2) = 5.4 and becomes
        // 1080x540.
        float factor = Math.min(width / (float) src.getWidth(), height / (float) src.getHeight());
        int w = Math.max(1, (int) (src.getWidth() * factor));
        int h = Math.max(1, (int) (src.getHeight() * factor));
        Bitmap out = Bitmap.createScaledBitmap(src, w, h, filter);
        // The full-size resource bitmap is recycled once a scaled copy exists, and kept when
        // createScaledBitmap returns the same instance.
        if (out != src) {
            src.recycle();
        }
        return out;
    }

    public static Bitmap loadWelcomeBitmap(int resId, int width, int height, boolean filter) {
        return loadScaledBitmap(resId, width, height, filter);
    }

    /** The resource's shape painted in one colour. */
    public static Bitmap createTintedBitmap(int resId, int color) {
        Drawable d = drawable(resId);
        // SRC_IN keeps the resource's alpha and replaces its colour. Unlike the state icons, a
        // colour with alpha 0 is applied too, and it gives a fully transparent bitmap.
        d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return toBitmap(d);
    }

    public static Bitmap getTintedBitmap(int resId, int color) {
        return createTintedBitmap(resId, color);
    }

    public static Bitmap tintBitmap(int resId, int color) {
        return createTintedBitmap(resId, color);
    }

    // ------------------------------------------------------------------ bitmap operations

    /**
     * Scales by a factor and turns clockwise by degrees; null for null. Returns the same
     * instance when nothing changes; the source is never recycled.
     */
    public static Bitmap scaleAndRotate(Bitmap bitmap, float scale, float degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Scale goes into the matrix before the turn, so degrees act on the scaled image; the
        // filter flag of createBitmap smooths both steps.
        if (scale != 1f) {
            matrix.postScale(scale, scale);
        }
        // Multiples of 360 count as no turn, so (bitmap, 1, 360) returns the same instance; a
        // caller must not recycle the source while it keeps that result.
        if (degrees % 360 != 0) {
            matrix.postRotate(degrees);
        }
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Scales to a width in pixels, keeping the shape (ScanImageUtil stamps: Sign.pos[2] is the stamp's width). */
    public static Bitmap scaleBitmap(Bitmap bitmap, float width) {
        // The float width is rounded, not truncated: 120.6 becomes 121.
        return scaleBitmap(bitmap, Math.round(width));
    }

    /**
     * Turns only, with scaleAndRotate's same-instance return for multiples of 360.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        return scaleAndRotate(bitmap, 1f, degrees);
    }

    /** ScanImageUtil passes (bitmap, scale, 0); the int is the turn in degrees. */
    public static Bitmap resizeBitmap(Bitmap bitmap, float scale, int degrees) {
        return scaleAndRotate(bitmap, scale, degrees);
    }

    /** Scales to exactly width x height; null for null. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Sides below 1 are raised to 1, because createScaledBitmap rejects zero and negative
        // sizes.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /** Scales to a width, keeping the shape. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        // The height follows the width ratio and is rounded: a 400x300 bitmap scaled to width 200
        // gets height 150, and to width 201 gets 151 (from 150.75).
        return bitmap == null ? null : scaleBitmap(bitmap, width, Math.round(bitmap.getHeight() * width / (float) bitmap.getWidth()));
    }

    /**
     * scaleBitmapToWidth and scaleToWidth keep scaleBitmap's rounding and its null result for
     * null.
     */
    public static Bitmap scaleBitmapToWidth(Bitmap bitmap, int width) {
        return scaleBitmap(bitmap, width);
    }

    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        return scaleBitmap(bitmap, width);
    }

    /** Shrinks (never enlarges) to fit width x height, keeping the shape; null for null. */
    public static Bitmap scaleToScreen(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // The smaller ratio fits both sides: 4000x3000 fitted into 1080x1920 gives 0.27 and
        // 1080x810. A bitmap that already fits comes back as the same instance, so a caller that
        // recycles the source must compare the two first.
        float factor = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        if (factor >= 1f) {
            return bitmap;
        }
        return scaleBitmap(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor));
    }

    /** The rectangle (clipped to the bitmap) as a new bitmap; the source is recycled if asked. */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height, boolean recycleSrc) {
        if (bitmap == null) {
            return null;
        }
        // Clamping keeps the rectangle inside the bitmap and at least 1x1, so createBitmap never
        // gets an out-of-range area. On a 100x100 bitmap, (90, -5, 50, 20) becomes (90, 0, 10,
        // 20).
        x = Math.max(0, Math.min(x, bitmap.getWidth() - 1));
        y = Math.max(0, Math.min(y, bitmap.getHeight() - 1));
        width = Math.max(1, Math.min(width, bitmap.getWidth() - x));
        height = Math.max(1, Math.min(height, bitmap.getHeight() - y));
        Bitmap out = Bitmap.createBitmap(bitmap, x, y, width, height);
        // createBitmap can return the source itself for a full-size crop, so the source is
        // recycled only when it differs from the result.
        if (recycleSrc && out != bitmap) {
            bitmap.recycle();
        }
        return out;
    }

    /**
     * crop never recycles the source, so the caller keeps ownership of both bitmaps.
     */
    public static Bitmap crop(Bitmap bitmap, int x, int y, int width, int height) {
        return cropBitmap(bitmap, x, y, width, height, false);
    }

    /** Clears the view and recycles the bitmap it showed. */
    public static void recycleImageView(ImageView imageView) {
        Drawable d = imageView.getDrawable();
        // The view lets go of the drawable before the bitmap is recycled, so it never draws a
        // recycled bitmap. Drawables of other kinds are only detached. The bitmap must not be
        // shown anywhere else when this runs.
        imageView.setImageDrawable(null);
        if (d instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * releaseImage clears the view and recycles exactly as recycleImageView does.
     */
    public static void releaseImage(ImageView imageView) {
        recycleImageView(imageView);
    }

    /**
     * Draws the product mark (the app's name on a dark rounded band, bottom right) that exports
     * of non-members carry. Draws on the bitmap itself when it is mutable, else on a copy.
     */
    public static Bitmap addWatermark(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // A mutable input is marked in place, so the caller's bitmap changes too. When the copy
        // fails, the input comes back unmarked.
        Bitmap out = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (out == null) {
            return bitmap;
        }
        Context ctx = context();
        CharSequence label = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
        // An empty app label falls back to "Scanner".
        String text = (TextUtils.isEmpty(label) ? "Scanner" : label.toString()) + " 扫描";
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is 1/30 of the shorter side, at least 12 px. A 1080x1920 page gets 36 px text
        // and 18 px padding, so the band sits 36 px in from the right and bottom edges and is the
        // text width plus 36 px wide.
        paint.setTextSize(Math.max(12f, Math.min(out.getWidth(), out.getHeight()) / 30f));
        float pad = paint.getTextSize() * 0.5f;
        float textW = paint.measureText(text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float bandH = fm.descent - fm.ascent + pad * 2;
        RectF band = new RectF(out.getWidth() - textW - pad * 4, out.getHeight() - bandH - pad * 2,
                out.getWidth() - pad * 2, out.getHeight() - pad * 2);
        Canvas canvas = new Canvas(out);
        paint.setColor(0x66000000);
        canvas.drawRoundRect(band, pad, pad, paint);
        paint.setColor(0xCCFFFFFF);
        // The baseline is placed so the text's descent ends one padding above the band's bottom
        // edge.
        canvas.drawText(text, band.left + pad, band.bottom - pad - fm.descent, paint);
        return out;
    }

    // ------------------------------------------------------------------ Base64 and bytes

    /** Base64 (NO_WRAP) of the bytes; "" for null. */
    public static String encodeBase64(byte[] bytes) {
        return bytes == null ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The bitmap as JPEG (quality 90), Base64 NO_WRAP; "" for null. */
    public static String toBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so any transparency in the bitmap is not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return encodeBase64(out.toByteArray());
    }

    /**
     * bitmapToBase64 and encodeBase64(Bitmap) give the same JPEG Base64, and "" for null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        return toBase64(bitmap);
    }

    public static String encodeBase64(Bitmap bitmap) {
        return toBase64(bitmap);
    }

    /** The decoded image, or null for empty or bad data. */
    public static Bitmap fromBase64(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            // DEFAULT decoding also accepts line-wrapped input. Malformed Base64 throws
            // IllegalArgumentException, which is caught below, and bytes that are not an image
            // make decodeByteArray return null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * base64ToBitmap returns fromBase64's result, including null for empty or bad data.
     */
    public static Bitmap base64ToBitmap(String base64) {
        return fromBase64(base64);
    }

    /** The whole file, or null if it cannot be read. */
    public static byte[] readBytes(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Bytes are copied in 8 KB chunks until read reports the end. Any IOException, a
            // missing file included, gives null rather than a partial array.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** JPEG bytes at the highest quality (steps of 10) that stays within WeChat's 32 KB thumb limit. */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality drops by 10 until the JPEG fits or quality reaches 10. At quality 10 the bytes
        // are returned even if they are still over the limit, so the limit holds only for bitmaps
        // small enough to fit.
        while (out.size() > MAX_THUMB_BYTES && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ icon state drawables

    /**
     * Icon per state: stateRes tinted stateTint in stateAttr (e.g. android.R.attr.state_pressed),
     * normalRes tinted normalTint otherwise. A tint with alpha 0 leaves the icon as it is.
     */
    public static StateListDrawable createStateDrawable(int normalTint, int stateTint, int normalRes, int stateRes, int stateAttr) {
        StateListDrawable sld = new StateListDrawable();
        // The specific state is added before the empty set because StateListDrawable uses the
        // first matching entry; in the other order the default would match every state.
        sld.addState(new int[]{stateAttr}, tinted(stateRes, stateTint));
        sld.addState(new int[]{}, tinted(normalRes, normalTint));
        return sld;
    }

    /**
     * The eight names from here down to createTintedSelector forward all five values unchanged.
     */
    public static StateListDrawable createPressedDrawable(int normalTint, int stateTint, int normalRes, int stateRes, int stateAttr) {
        return createStateDrawable(normalTint, stateTint, normalRes, stateRes, stateAttr);
    }

    public static StateListDrawable createStateIcon(int normalTint, int stateTint, int normalRes, int stateRes, int stateAttr) {
        return createStateDrawable(normalTint, stateTint, normalRes, stateRes, stateAttr);
    }

    public static StateListDrawable createImageSelector(int normalTint, int stateTint, int normalRes, int stateRes, int stateAttr) {
        return createStateDrawable(normalTint, stateTint, normalRes, stateRes, stateAttr);
    }

    public static StateListDrawable createImageStateDrawable(int normalTint, int stateTint, int normalRes, int stateRes, int stateAttr) {
        return createStateDrawable(normalTint, stateTint, normalRes, stateRes, stateAttr);
    }

    public static StateListDrawable createIconStateDrawable(int normalTint, int stateTint, int normalRes, int stateRes, int stateAttr) {
        return createStateDrawable(normalTint, stateTint, normalRes, stateRes, stateAttr);
    }

    public static StateListDrawable getStateDrawable(int normalTint, int stateTint, int normalRes, int stateRes, int stateAttr) {
        return createStateDrawable(normalTint, stateTint, normalRes, stateRes, stateAttr);
    }

    public static StateListDrawable tintedStateDrawable(int normalTint, int stateTint, int normalRes, int stateRes, int stateAttr) {
        return createStateDrawable(normalTint, stateTint, normalRes, stateRes, stateAttr);
    }

    public static StateListDrawable createTintedSelector(int normalTint, int stateTint, int normalRes, int stateRes, int stateAttr) {
        return createStateDrawable(normalTint, stateTint, normalRes, stateRes, stateAttr);
    }

    /** Icon as it is, pressedRes tinted pressedTint while pressed. */
    public static StateListDrawable createStateDrawable(int pressedTint, int normalRes, int pressedRes) {
        // A normalTint of 0 has alpha 0, so the normal icon is left untinted.
        return createStateDrawable(0, pressedTint, normalRes, pressedRes, android.R.attr.state_pressed);
    }

    /**
     * (pressedTint, normalRes, pressedRes) like {@link #createStateDrawable(int, int, int)}. When
     * the third value is a framework state attribute (0x01xxxxxx, as PdfActivity passes) the call
     * is (normalColor, pressedColor, stateAttr) and gives the two-colour fill instead.
     */
    public static StateListDrawable createPressedDrawable(int pressedTint, int normalRes, int pressedRes) {
        // The test reads the top byte of the id. Framework attributes such as
        // android.R.attr.state_pressed have top byte 0x01, which the app's own drawable ids never
        // carry, so an icon id always takes the icon path. The colour branch passes the three
        // values on in the same order.
        if ((pressedRes >>> 24) == 0x01) {
            return createSelectorDrawable(pressedTint, normalRes, pressedRes);
        }
        return createStateDrawable(pressedTint, normalRes, pressedRes);
    }

    /**
     * createTintedDrawable, createIconDrawable and tintStateDrawable skip createPressedDrawable's
     * attribute check and always build icons.
     */
    public static StateListDrawable createTintedDrawable(int pressedTint, int normalRes, int pressedRes) {
        return createStateDrawable(pressedTint, normalRes, pressedRes);
    }

    public static StateListDrawable createIconDrawable(int pressedTint, int normalRes, int pressedRes) {
        return createStateDrawable(pressedTint, normalRes, pressedRes);
    }

    public static StateListDrawable tintStateDrawable(int pressedTint, int normalRes, int pressedRes) {
        return createStateDrawable(pressedTint, normalRes, pressedRes);
    }

    /** Icon that turns semi-transparent white while pressed. */
    public static StateListDrawable createSelector(int normalRes, int pressedRes) {
        // 0x88FFFFFF is white at alpha 0x88 (136 of 255), so through SRC_IN the pressed icon shows
        // its own shape in half-transparent white.
        return createStateDrawable(0x88FFFFFF, normalRes, pressedRes);
    }

    /** The icon, drawn at pressedAlpha (0..255) while pressed; 0 leaves it unchanged. */
    public static StateListDrawable createStateDrawable(int pressedAlpha, int res) {
        Drawable pressed = drawable(res);
        // Here alpha 0 means unchanged, not invisible. Any other value applies only to the pressed
        // copy, which is a separate mutated drawable from the normal one.
        if (pressedAlpha != 0) {
            pressed.setAlpha(pressedAlpha);
        }
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{}, drawable(res));
        return sld;
    }

    /**
     * The seven names from here down to createTintedDrawable(int, int) forward to
     * createStateDrawable(int, int).
     */
    public static StateListDrawable alphaDrawable(int pressedAlpha, int res) {
        return createStateDrawable(pressedAlpha, res);
    }

    public static StateListDrawable createIconDrawable(int pressedAlpha, int res) {
        return createStateDrawable(pressedAlpha, res);
    }

    public static StateListDrawable createIconSelector(int pressedAlpha, int res) {
        return createStateDrawable(pressedAlpha, res);
    }

    public static StateListDrawable createAlphaPressedDrawable(int pressedAlpha, int res) {
        return createStateDrawable(pressedAlpha, res);
    }

    public static StateListDrawable getAlphaDrawable(int pressedAlpha, int res) {
        return createStateDrawable(pressedAlpha, res);
    }

    public static StateListDrawable getDrawable(int pressedAlpha, int res) {
        return createStateDrawable(pressedAlpha, res);
    }

    public static StateListDrawable createTintedDrawable(int pressedAlpha, int res) {
        return createStateDrawable(pressedAlpha, res);
    }

    /** The selection mark of list items: empty circle, tick when selected. */
    public static StateListDrawable createCheckSelector() {
        return createStateDrawable(0, 0, R.drawable.old_restore_not_check, R.drawable.oldrestore_check,
                android.R.attr.state_selected);
    }

    /**
     * These four names return the check selector, a new StateListDrawable on each call.
     */
    public static StateListDrawable createSelectorDrawable() {
        return createCheckSelector();
    }

    public static StateListDrawable createEmptyStateDrawable() {
        return createCheckSelector();
    }

    public static StateListDrawable createDefaultDrawable() {
        return createCheckSelector();
    }

    public static StateListDrawable createDefaultStateDrawable() {
        return createCheckSelector();
    }

    // ------------------------------------------------------------------ shape state drawables

    /**
     * Rounded fill per state: stateColor in stateAttr, normalColor otherwise. radii: null (square
     * corners), one value (all corners) or eight (GradientDrawable order).
     */
    public static StateListDrawable createStateDrawable(int normalColor, int stateColor, float[] radii, int stateAttr) {
        StateListDrawable sld = new StateListDrawable();
        // Each state gets its own GradientDrawable, so changing one state's colour later cannot
        // alter the other state.
        sld.addState(new int[]{stateAttr}, shape(GradientDrawable.RECTANGLE, stateColor, radii, 0, 0));
        sld.addState(new int[]{}, shape(GradientDrawable.RECTANGLE, normalColor, radii, 0, 0));
        return sld;
    }

    /**
     * The names from here down to createRoundSelector forward to the rounded two-colour fill
     * unchanged.
     */
    public static StateListDrawable createStateListDrawable(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable createSelector(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable createStateBackground(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable createPressedSelector(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable createPressedDrawable(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable createRoundRectStateDrawable(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable createRoundedStateDrawable(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable createRoundRectSelector(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable getRoundStateDrawable(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable stateRoundRect(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable createColorSelector(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    public static StateListDrawable createRoundSelector(int normalColor, int stateColor, float[] radii, int stateAttr) {
        return createStateDrawable(normalColor, stateColor, radii, stateAttr);
    }

    /** Frame for state_selected: a rounded outline (no fill) in normalStroke, selectedStroke when selected. */
    public static StateListDrawable createStateDrawable(int normalStroke, int selectedStroke, int radius, int strokeWidth) {
        // The int radius becomes a one-value array, which shape applies to all four corners.
        float[] radii = {radius};
        StateListDrawable sld = new StateListDrawable();
        // Both states have a transparent fill, so only the outline colour changes on selection.
        sld.addState(new int[]{android.R.attr.state_selected},
                shape(GradientDrawable.RECTANGLE, Color.TRANSPARENT, radii, strokeWidth, selectedStroke));
        sld.addState(new int[]{}, shape(GradientDrawable.RECTANGLE, Color.TRANSPARENT, radii, strokeWidth, normalStroke));
        return sld;
    }

    /**
     * createCardDrawable and createRoundRectStateDrawable(int, int, int, int) keep the
     * outline-only selection frame.
     */
    public static StateListDrawable createCardDrawable(int normalStroke, int selectedStroke, int radius, int strokeWidth) {
        return createStateDrawable(normalStroke, selectedStroke, radius, strokeWidth);
    }

    public static StateListDrawable createRoundRectStateDrawable(int normalStroke, int selectedStroke, int radius, int strokeWidth) {
        return createStateDrawable(normalStroke, selectedStroke, radius, strokeWidth);
    }

    /** Rounded fill with an outline of strokeWidth: normalStroke, pressedStroke while pressed. */
    public static StateListDrawable createRoundedSelector(int fillColor, int strokeWidth, int normalStroke, int pressedStroke, float[] radii) {
        StateListDrawable sld = new StateListDrawable();
        // Only the outline colour differs between the states; fill, radii and stroke width are
        // shared.
        sld.addState(new int[]{android.R.attr.state_pressed},
                shape(GradientDrawable.RECTANGLE, fillColor, radii, strokeWidth, pressedStroke));
        sld.addState(new int[]{}, shape(GradientDrawable.RECTANGLE, fillColor, radii, strokeWidth, normalStroke));
        return sld;
    }

    /**
     * The three names here forward to createRoundedSelector with the argument order unchanged.
     */
    public static StateListDrawable createRoundRectDrawable(int fillColor, int strokeWidth, int normalStroke, int pressedStroke, float[] radii) {
        return createRoundedSelector(fillColor, strokeWidth, normalStroke, pressedStroke, radii);
    }

    public static StateListDrawable createRoundedDrawable(int fillColor, int strokeWidth, int normalStroke, int pressedStroke, float[] radii) {
        return createRoundedSelector(fillColor, strokeWidth, normalStroke, pressedStroke, radii);
    }

    public static StateListDrawable createRoundStateDrawable(int fillColor, int strokeWidth, int normalStroke, int pressedStroke, float[] radii) {
        return createRoundedSelector(fillColor, strokeWidth, normalStroke, pressedStroke, radii);
    }

    /** Square (or oval) fill per state: stateColor in stateAttr, normalColor otherwise. */
    private static StateListDrawable colorStateDrawable(int shape, int normalColor, int stateColor, int stateAttr) {
        StateListDrawable sld = new StateListDrawable();
        // No radii are passed, so rectangles keep square corners and ovals fill their bounds.
        sld.addState(new int[]{stateAttr}, shape(shape, stateColor, null, 0, 0));
        sld.addState(new int[]{}, shape(shape, normalColor, null, 0, 0));
        return sld;
    }

    public static StateListDrawable createSelectorDrawable(int normalColor, int stateColor, int stateAttr) {
        return colorStateDrawable(GradientDrawable.RECTANGLE, normalColor, stateColor, stateAttr);
    }

    public static StateListDrawable createSelectorDrawable(int normalColor, int pressedColor) {
        return colorStateDrawable(GradientDrawable.RECTANGLE, normalColor, pressedColor, android.R.attr.state_pressed);
    }

    /**
     * createColorDrawable(int, int) gives the pressed square fill of createSelectorDrawable(int,
     * int).
     */
    public static StateListDrawable createColorDrawable(int normalColor, int pressedColor) {
        return createSelectorDrawable(normalColor, pressedColor);
    }

    /** Round button fill (Search's clear button). */
    public static StateListDrawable createColorSelector(int normalColor, int stateColor, int stateAttr) {
        return colorStateDrawable(GradientDrawable.OVAL, normalColor, stateColor, stateAttr);
    }

    /**
     * createCircleSelector builds the same oval fill as createColorSelector.
     */
    public static StateListDrawable createCircleSelector(int normalColor, int stateColor, int stateAttr) {
        return colorStateDrawable(GradientDrawable.OVAL, normalColor, stateColor, stateAttr);
    }

    /** Page dot. */
    public static StateListDrawable createStateColorDrawable(int normalColor, int stateColor, int stateAttr) {
        return colorStateDrawable(GradientDrawable.OVAL, normalColor, stateColor, stateAttr);
    }

    public static StateListDrawable getOvalStateDrawable(int normalColor, int stateColor, int stateAttr) {
        return createStateColorDrawable(normalColor, stateColor, stateAttr);
    }

    // ------------------------------------------------------------------ colour lists

    /** Text colours: stateColor in stateAttr, normalColor otherwise. */
    public static ColorStateList createColorStateList(int normalColor, int stateColor, int stateAttr) {
        // States are listed specific first, for the same first-match reason as the drawables:
        // {stateAttr}, then {} as the default.
        return new ColorStateList(new int[][]{{stateAttr}, {}}, new int[]{stateColor, normalColor});
    }

    /**
     * The seven names from here down to getColorStateList forward to createColorStateList.
     */
    public static ColorStateList colorStateList(int normalColor, int stateColor, int stateAttr) {
        return createColorStateList(normalColor, stateColor, stateAttr);
    }

    public static ColorStateList createTextColor(int normalColor, int stateColor, int stateAttr) {
        return createColorStateList(normalColor, stateColor, stateAttr);
    }

    public static ColorStateList createTextColorList(int normalColor, int stateColor, int stateAttr) {
        return createColorStateList(normalColor, stateColor, stateAttr);
    }

    public static ColorStateList createTextColors(int normalColor, int stateColor, int stateAttr) {
        return createColorStateList(normalColor, stateColor, stateAttr);
    }

    public static ColorStateList createPressedColors(int normalColor, int stateColor, int stateAttr) {
        return createColorStateList(normalColor, stateColor, stateAttr);
    }

    public static ColorStateList createStateColorList(int normalColor, int stateColor, int stateAttr) {
        return createColorStateList(normalColor, stateColor, stateAttr);
    }

    public static ColorStateList getColorStateList(int normalColor, int stateColor, int stateAttr) {
        return createColorStateList(normalColor, stateColor, stateAttr);
    }

    // ------------------------------------------------------------------ plain shapes

    /** Rounded rectangle fill. */
    public static GradientDrawable createRoundRect(int color, float radius) {
        // A one-value array applies the radius to every corner.
        return shape(GradientDrawable.RECTANGLE, color, new float[]{radius}, 0, 0);
    }

    /**
     * The five names from here down to createRoundRectDrawable(int, float) return
     * createRoundRect(int, float)'s fill.
     */
    public static GradientDrawable createRoundedDrawable(int color, float radius) {
        return createRoundRect(color, radius);
    }

    public static GradientDrawable createRoundDrawable(int color, float radius) {
        return createRoundRect(color, radius);
    }

    public static GradientDrawable createRoundedRect(int color, float radius) {
        return createRoundRect(color, radius);
    }

    public static GradientDrawable roundRect(int color, float radius) {
        return createRoundRect(color, radius);
    }

    public static GradientDrawable createRoundRectDrawable(int color, float radius) {
        return createRoundRect(color, radius);
    }

    /** Fill with per-corner radii (one value = all corners, or eight). */
    public static GradientDrawable createRoundRectDrawable(int color, float[] radii) {
        return shape(GradientDrawable.RECTANGLE, color, radii, 0, 0);
    }

    public static GradientDrawable createRoundedRectDrawable(int color, float[] radii) {
        return createRoundRectDrawable(color, radii);
    }

    public static GradientDrawable cornerRadiiRect(int color, float[] radii) {
        return createRoundRectDrawable(color, radii);
    }

    /** Light grey rounded outline (TranslateActivity's language and text boxes). */
    public static GradientDrawable createGradientDrawable(int strokeWidth, float[] radii) {
        // The outline colour is fixed at 0xFFEAEAEA and the inside is transparent, so a
        // strokeWidth of 0 draws nothing.
        return shape(GradientDrawable.RECTANGLE, Color.TRANSPARENT, radii, strokeWidth, 0xFFEAEAEA);
    }

    /** Outline only: strokeColor, corner radius, stroke width (frames, v_edge, selection marks). */
    public static GradientDrawable createStrokedRoundRect(int strokeColor, int radius, int strokeWidth) {
        // Radius and stroke width are in pixels; with a stroke width of 0 the shape is invisible.
        return shape(GradientDrawable.RECTANGLE, Color.TRANSPARENT, new float[]{radius}, strokeWidth, strokeColor);
    }

    /**
     * The names from here down to createRectDrawable(int, int, int) return
     * createStrokedRoundRect's outline-only shape.
     */
    public static GradientDrawable createRoundRect(int strokeColor, int radius, int strokeWidth) {
        return createStrokedRoundRect(strokeColor, radius, strokeWidth);
    }

    public static GradientDrawable createCornerDrawable(int strokeColor, int radius, int strokeWidth) {
        return createStrokedRoundRect(strokeColor, radius, strokeWidth);
    }

    public static GradientDrawable getEdgeDrawable(int strokeColor, int radius, int strokeWidth) {
        return createStrokedRoundRect(strokeColor, radius, strokeWidth);
    }

    public static GradientDrawable createRoundRectDrawable(int strokeColor, int radius, int strokeWidth) {
        return createStrokedRoundRect(strokeColor, radius, strokeWidth);
    }

    public static GradientDrawable cornerRect(int strokeColor, int radius, int strokeWidth) {
        return createStrokedRoundRect(strokeColor, radius, strokeWidth);
    }

    public static GradientDrawable createGradientDrawable(int strokeColor, int radius, int strokeWidth) {
        return createStrokedRoundRect(strokeColor, radius, strokeWidth);
    }

    public static GradientDrawable createRectDrawable(int strokeColor, int radius, int strokeWidth) {
        return createStrokedRoundRect(strokeColor, radius, strokeWidth);
    }

    /** Round fill: badges, dots, swatches, icon backgrounds. */
    public static GradientDrawable ovalDrawable(int color) {
        // No size is set, so the oval takes the bounds of whatever it is drawn in.
        return shape(GradientDrawable.OVAL, color, null, 0, 0);
    }

    /**
     * The five names from here down to createShapeDrawable all return ovalDrawable's round fill.
     */
    public static GradientDrawable createSolidDrawable(int color) {
        return ovalDrawable(color);
    }

    public static GradientDrawable createFilledDrawable(int color) {
        return ovalDrawable(color);
    }

    public static GradientDrawable createRectDrawable(int color) {
        return ovalDrawable(color);
    }

    public static GradientDrawable createColorDrawable(int color) {
        return ovalDrawable(color);
    }

    public static GradientDrawable createShapeDrawable(int color) {
        return ovalDrawable(color);
    }

    /** Ring (radio and record button outlines). */
    public static GradientDrawable createStrokeDrawable(int color, int strokeWidth) {
        // The transparent fill leaves only the ring, strokeWidth pixels wide.
        return shape(GradientDrawable.OVAL, Color.TRANSPARENT, null, strokeWidth, color);
    }

    /**
     * borderRect returns the same ring as createStrokeDrawable.
     */
    public static GradientDrawable borderRect(int color, int strokeWidth) {
        return createStrokeDrawable(color, strokeWidth);
    }

    /** Round fill with an outline. */
    public static GradientDrawable createBorderDrawable(int fillColor, int strokeColor, int strokeWidth) {
        // Both colours go on one oval; the outline is skipped when strokeWidth is 0 or less.
        return shape(GradientDrawable.OVAL, fillColor, null, strokeWidth, strokeColor);
    }

    public static GradientDrawable createBorderedDrawable(int fillColor, int strokeColor, int strokeWidth) {
        return createBorderDrawable(fillColor, strokeColor, strokeWidth);
    }

    // ------------------------------------------------------------------ private helpers

    private static Context context() {
        // All resource and label lookups go through the application instance, so they need no
        // activity but do need MyApplication to exist.
        return MyApplication.getInstance();
    }

    /** A fresh, mutable copy of the resource drawable. */
    private static Drawable drawable(int res) {
        // mutate gives this drawable its own state, so tints and alphas set on it do not reach
        // other drawables loaded from the same resource.
        return CompatUtil.getDrawable2(res).mutate();
    }

    private static Drawable tinted(int res, int tint) {
        Drawable d = drawable(res);
        // Checking only the alpha is what makes 0xFFFFFF, white with alpha 0, count as no tint,
        // just like 0.
        if (Color.alpha(tint) != 0) {
            d.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        }
        return d;
    }

    private static Bitmap toBitmap(Drawable d) {
        // Drawables without a size, such as a plain shape, report -1 and are drawn on a 1x1
        // bitmap. Bounds must be set before draw, or the drawable paints nothing.
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** radii: null, one value for all corners, or eight; strokeWidth 0 = no outline. */
    private static GradientDrawable shape(int shape, int fillColor, float[] radii, int strokeWidth, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(shape);
        d.setColor(fillColor);
        // Eight or more values set each corner from the first eight. One to seven values use only
        // the first for all corners. Null or empty leaves square corners.
        if (radii != null && radii.length >= 8) {
            d.setCornerRadii(radii);
        } else if (radii != null && radii.length > 0) {
            d.setCornerRadius(radii[0]);
        }
        // With a strokeWidth of 0 or less, no stroke is set and strokeColor is ignored.
        if (strokeWidth > 0) {
            d.setStroke(strokeWidth, strokeColor);
        }
        return d;
    }
}
