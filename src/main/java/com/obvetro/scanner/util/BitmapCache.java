/*
 * Loads image files into bitmaps on a small thread pool and keeps them in a memory-bounded LRU
 * cache keyed by path plus requested thumbnail size. A caller first marks a path with
 * addPendingPath, then calls loadBitmap, which returns a cached bitmap at once or queues a decode.
 * The task runs only if the path is still pending when it starts, so removePendingPath cancels
 * queued work. Sized thumbnails are center-cropped to squares and, when heavily downsampled,
 * written to a disk cache for reuse. Results are rotated by the file's orientation and handed to
 * the listener on the worker thread.
 */
package com.obvetro.scanner.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapCache {

    /**
     * The pool has 2 core threads and a maximum of 5, but with an unbounded queue it never grows
     * past the core size. Idle threads die after 10 seconds because core timeout is enabled in the
     * constructor.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    LruCache<String, Bitmap> bitmapCache;

    private ArrayList<String> pendingPaths;

    private BitmapCache() {
        // Cache capacity is a tenth of the heap limit in kilobytes, and sizeOf reports entries in
        // the same unit. For example, a 256 MB heap gives 262144 KB and a 26214 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 10;
        bitmapCache = new LruCache(cacheSize) {

            // Entry size in kilobytes
            @Override
            protected final int sizeOf(Object key, Object o) {
                Bitmap bitmap = (Bitmap) o;
                return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
            }
        };
        pendingPaths = new ArrayList<>();
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Empties the cache and drops the singleton, so the next getInstance builds a fresh one; tasks
     * that start afterwards read a null cache and return early.
     */
    public final void clearCache() {
        bitmapCache.evictAll();
        bitmapCache = null;
        instance = null;
    }

    private volatile static BitmapCache instance = null;

    /**
     * Double-checked locking on the volatile field creates one instance even when several threads
     * call this at once.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the cached bitmap, or null on a miss. On a miss it also queues an async decode whose
     * result arrives through the listener.
     */
    public final Bitmap loadBitmap(String path, int thumbWidth, int thumbHeight,
            OnBitmapLoadedListener listener, Object... objects) {

        Bitmap bitmap = getCachedBitmap(path, thumbWidth, thumbHeight);

        if (bitmap == null) {
            loadBitmapAsync(path, thumbWidth, thumbHeight, listener, objects);
        }

        return bitmap;
    }

    private void loadBitmapAsync(final String path, final int thumbWidth, final int thumbHeight,
            final OnBitmapLoadedListener listener, final Object... objects) {

        executor.execute(new Runnable() {

            @Override
            public final void run() {
                boolean pending;
                // A path removed from pendingPaths before this task runs is skipped without
                // calling the listener.
                synchronized (pendingPaths) {
                    pending = pendingPaths.contains(path);
                }
                LruCache<String, Bitmap> cache = bitmapCache;
                if (!pending || cache == null) {
                    return;

                }

                Bitmap bitmap = null;

                // A zero width or height means screen-sized decoding. The sample size is the
                // larger integer ratio of image to screen. For example, 4000x3000 on a 1080x1920
                // screen gives ratios 3 and 1, so 3.
                if (thumbWidth == 0 || thumbHeight == 0) {

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);

                    int xScale = (int) ((float) opts.outWidth / DeviceUtils.getScreenWidth());
                    int yScale = (int) ((float) opts.outHeight / DeviceUtils.getScreenHeight());

                    opts.inSampleSize = xScale > yScale ? xScale : yScale;
                    // An image smaller than the screen gives ratio 0, which is raised to 1,
                    // meaning no downsampling.
                    if (opts.inSampleSize <= 0) {
                        opts.inSampleSize = 1;
                    }

                    opts.inJustDecodeBounds = false;
                    try {
                        bitmap = BitmapFactory.decodeFile(path, opts);
                    } catch (OutOfMemoryError oom) {
                        // On OOM the cache is emptied and shrunk to 1 KB for one retry, then
                        // restored to its previous size.
                        int maxSize = cache.maxSize();
                        cache.evictAll();
                        cache.resize(1);
                        try {
                            bitmap = BitmapFactory.decodeFile(path, opts);
                        } catch (OutOfMemoryError retryOom) {
                            bitmap = null;
                        }
                        cache.resize(maxSize);
                    }
                } else {
                    File thumbPaster = null;

                    boolean isThumbExistAndUpToDate = false;

                    // The disk thumbnail name hashes the same key the memory cache uses, so each
                    // size of each image gets its own file.
                    String thumbNail = HashUtil
                            .hashString(path + "_" + thumbWidth + "_" + thumbHeight);

                    thumbPaster = new File(FileUtil.getCacheDir(".piccache"), thumbNail + ".tmp");

                    File picPaster = new File(path);

                    // Reuse the on-disk thumbnail when it is not older than the source image
                    isThumbExistAndUpToDate = thumbPaster.exists()
                            && picPaster.lastModified() <= thumbPaster.lastModified();

                    if (isThumbExistAndUpToDate) {
                        bitmap = BitmapFactory.decodeFile(thumbPaster.getAbsolutePath());
                    }

                    if (bitmap == null) {

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, opts);

                        // Sample size is the larger integer ratio to the requested size. For
                        // example, 4000x3000 for a 200x200 thumbnail gives 20 and 15, so 20.
                        int xScale = (int) ((float) opts.outWidth / thumbWidth);
                        int yScale = (int) ((float) opts.outHeight / thumbHeight);

                        opts.inSampleSize = xScale > yScale ? xScale : yScale;
                        if (opts.inSampleSize <= 0) {
                            opts.inSampleSize = 1;
                        }

                        opts.inJustDecodeBounds = false;
                        try {
                            bitmap = BitmapFactory.decodeFile(path, opts);
                        } catch (OutOfMemoryError oom) {
                            bitmap = null;
                        }

                        // The decoded image is cropped to a centered square whose side is the
                        // shorter dimension.
                        if (bitmap != null && bitmapCache != null) {
                            int side = bitmap.getWidth() > bitmap.getHeight()
                                    ? bitmap.getHeight() : bitmap.getWidth();
                            bitmap = cropCenterSquare(bitmap, side);
                        }

                        // Only thumbnails decoded at sample size 4 or more are written to the disk
                        // cache, as PNG.
                        if (opts.inSampleSize >= 4 && bitmap != null) {
                            FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 50, bitmap,
                                    thumbPaster.getAbsolutePath());
                        }
                    } else {
                        // A disk thumbnail was saved already cropped, so cropCenterSquare returns
                        // a square file unchanged.
                        if (bitmap != null && bitmapCache != null) {
                            int side = bitmap.getWidth() > bitmap.getHeight()
                                    ? bitmap.getHeight() : bitmap.getWidth();
                            bitmap = cropCenterSquare(bitmap, side);
                        }
                    }
                }

                // Rotation is applied on every branch, including bitmaps read from the disk cache.
                int angle = DrawableUtil.getRotationDegrees(path);

                if (angle % 360 != 0) {
                    bitmap = DrawableUtil.rotateBitmap(bitmap, angle);
                }

                // The bitmap is stored under the same key that getCachedBitmap reads.
                if (bitmap != null && bitmapCache != null) {
                    cache.put(path + "_" + thumbWidth + "_" + thumbHeight, bitmap);
                }

                listener.onBitmapLoaded(bitmap, path);
            }
        });
    }

    /**
     * Takes ownership of src: when a crop is needed, the source is recycled and the new bitmap is
     * returned. An already-square bitmap, or one whose crop runs out of memory, comes back
     * unchanged. For 300x200 with side 200, x is 50 and y is 0.
     */
    public static Bitmap cropCenterSquare(Bitmap src, int side) {
        if (src == null || side <= 0) {
            return null;
        }

        int width = src.getWidth();
        int height = src.getHeight();

        int x = (width - side) / 2;
        int y = (height - side) / 2;

        if (x != 0 || y != 0) {
            try {
                Bitmap result = Bitmap.createBitmap(src, x, y, side, side);
                src.recycle();
                src = result;
            } catch (OutOfMemoryError e) {
            }
        }
        return src;
    }

    private Bitmap getCachedBitmap(String path, int thumbWidth, int thumbHeight) {
        return bitmapCache.get(path + "_" + thumbWidth + "_" + thumbHeight);
    }

    /**
     * Must be called before loadBitmap for the decode to run. Duplicates are kept, and
     * removePendingPath removes one occurrence per call.
     */
    public final void addPendingPath(String path) {
        synchronized (pendingPaths) {
            pendingPaths.add(path);
        }
    }

    public final void removePendingPath(String path) {
        synchronized (pendingPaths) {
            pendingPaths.remove(path);
        }
    }

    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap, String path);
    }

}
