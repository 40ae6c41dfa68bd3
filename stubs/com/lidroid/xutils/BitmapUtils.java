/*
 * Stand-in for com.lidroid.xutils.BitmapUtils (xUtils 2, not on Maven Central): a small working
 * replacement that shows an image URL in a view, with a disk cache, loading on background threads
 * and reporting on the main thread as xUtils does.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads bitmaps from URLs into views. Each URL's file is kept in the disk cache folder under the
 * MD5 of the URL; there is no memory cache and bitmaps are decoded at their original size.
 */
public class BitmapUtils {

    private final File cacheDir;
    private final BitmapDisplayConfig defaultConfig = new BitmapDisplayConfig();
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BitmapUtils-load");
            thread.setDaemon(true);
            return thread;
        }
    });
    private int connectTimeout = 15000;

    /** diskCachePath is the folder of the disk cache; it is created when missing. */
    public BitmapUtils(Context context, String diskCachePath) {
        this.cacheDir = new File(diskCachePath);
        cacheDir.mkdirs();
    }

    /** Connect and read timeout of downloads, in milliseconds (15000 by default). */
    public BitmapUtils configDefaultConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /** This replacement always decodes bitmaps at their original size, so this has no effect. */
    public BitmapUtils configDefaultShowOriginal(boolean showOriginal) {
        return this;
    }

    /** This replacement has no memory cache (every load reads the disk cache), so this has no effect. */
    public BitmapUtils configMemoryCacheEnabled(boolean enabled) {
        return this;
    }

    /** The disk-cache file of uri, or null when uri has not been downloaded yet. */
    public File getBitmapFileFromDiskCache(String uri) {
        File file = cacheFile(uri);
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /**
     * Loads uri in the background, from the disk cache or else by downloading it into the cache,
     * and then, on the main thread, calls callBack.onLoadCompleted with the decoded bitmap or
     * callBack.onLoadFailed (with a null drawable) when the download or decoding fails.
     */
    public <T extends View> void display(final T container, final String uri,
                                         final DefaultBitmapLoadCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = cacheFile(uri);
                BitmapLoadFrom from = BitmapLoadFrom.DISK_CACHE;
                Bitmap bitmap = null;
                try {
                    if (getBitmapFileFromDiskCache(uri) == null) {
                        from = BitmapLoadFrom.URI;
                        HttpUtils.fetch(uri, file, connectTimeout, null);
                    }
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                } catch (HttpException e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                final BitmapLoadFrom loadFrom = from;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callBack.onLoadCompleted(container, uri, result, defaultConfig, loadFrom);
                        } else {
                            callBack.onLoadFailed(container, uri, null);
                        }
                    }
                });
            }
        });
    }

    private File cacheFile(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xFF));
            }
            return new File(cacheDir, name.toString());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
