/*
 * Stand-in for com.lidroid.xutils.HttpUtils (xUtils 2, not on Maven Central): a small working
 * replacement that downloads over HttpURLConnection on a background thread and reports to the
 * callback on the main thread, as xUtils does.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP downloads with progress.
 */
public class HttpUtils {

    /** Connect and read timeout of download, in milliseconds. */
    private static final int TIMEOUT = 15000;
    /** Least time between two progress reports, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 200;

    /** Receives download progress on the downloading thread. */
    interface ProgressListener {
        void onProgress(long total, long current);
    }

    public HttpUtils() {
    }

    /**
     * Downloads url into the file target (parent folders are created, an existing file is
     * replaced once the whole body has arrived). This replacement neither resumes nor renames, so
     * autoResume and autoRename have no effect. On the main thread the callback then gets
     * onLoading(total, current, false) while data arrives (total is -1 when the server sends no
     * length), and finally onSuccess with the file or onFailure with a non-null message.
     */
    public void download(final String url, final String target, boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread("HttpUtils-download") {
            @Override
            public void run() {
                final File file = new File(target);
                try {
                    fetch(url, file, TIMEOUT, new ProgressListener() {
                        @Override
                        public void onProgress(final long total, final long current) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoading(total, current, false);
                                }
                            });
                        }
                    });
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(new ResponseInfo<File>(file));
                        }
                    });
                } catch (final HttpException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e, e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Downloads url into target on the calling thread: the body goes to a temporary file beside
     * target, which then replaces target. progress (may be null) hears at most every 200 ms and
     * once at the end. Any failure, including an HTTP status of 300 or more, throws an
     * HttpException with a non-null message, and target is left as it was.
     */
    static void fetch(String url, File target, int timeoutMs, ProgressListener progress) throws HttpException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // One temporary file per thread, so two loads of the same url cannot mix their bytes.
        File temp = new File(target.getAbsolutePath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            int code = connection.getResponseCode();
            if (code >= 300) {
                throw new HttpException("HTTP " + code + " " + connection.getResponseMessage(), null);
            }
            long total = connection.getContentLength();
            long current = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (progress != null && now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        progress.onProgress(total, current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (progress != null) {
                progress.onProgress(total, current);
            }
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new HttpException("cannot write " + target.getAbsolutePath(), null);
            }
        } catch (IOException e) {
            String message = e.getMessage();
            throw new HttpException(message != null ? message : e.toString(), e);
        } catch (RuntimeException e) {
            // A malformed url or a closed network stack surfaces as an unchecked exception.
            throw new HttpException(e.toString(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (temp.exists()) {
                temp.delete();
            }
        }
    }
}
