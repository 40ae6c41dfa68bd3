package com.obvetro.scanner.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads a URL to a file over plain HttpURLConnection. Each download runs on a pool thread and
 * the callback is called on that thread, never on the caller's (callers wait on a latch).
 */
public final class FileDownloader {

    private static FileDownloader instance;

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FileDownloader");
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface DownloadCallback {

        /** path is the target file, url the address it came from. */
        void onSuccess(String path, String url);

        void onFailure(String errMsg);
    }

    private FileDownloader() {
    }

    public static synchronized FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    /**
     * Fetches url into targetPath. The body goes to a ".tmp" file first, renamed on success, so a
     * failed download never leaves a partial file at targetPath.
     */
    public void download(final String url, final String targetPath, final DownloadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = fetch(url, targetPath);
                if (error == null) {
                    callback.onSuccess(targetPath, url);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }

    /** Same as download; the url already carries the storage service's resize query. */
    public void downloadResized(String url, String targetPath, DownloadCallback callback) {
        download(url, targetPath, callback);
    }

    /**
     * Reports a non-empty file already at targetPath as downloaded, else downloads it.
     */
    public void downloadOrUseCache(final String url, final String targetPath, final DownloadCallback callback) {
        File file = new File(targetPath);
        if (file.isFile() && file.length() > 0) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(targetPath, url);
                }
            });
            return;
        }
        download(url, targetPath, callback);
    }

    /** Returns null on success, else the error message. */
    private static String fetch(String url, String targetPath) {
        if (TextUtils.isEmpty(url)) {
            return "no url";
        }
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File temp = new File(targetPath + ".tmp");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(60 * 1000);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return "下载失败(" + code + ")";
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            if (target.exists() && !target.delete()) {
                return "无法写入 " + targetPath;
            }
            if (!temp.renameTo(target)) {
                return "无法写入 " + targetPath;
            }
            return null;
        } catch (Exception e) {
            AppLogger.logException(AppLogger.errorTag, url, e);
            String message = e.getMessage();
            return TextUtils.isEmpty(message) ? e.toString() : message;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (temp.exists()) {
                temp.delete();
            }
        }
    }
}
