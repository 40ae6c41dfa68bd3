/*
 * Loads remote files and images through xUtils. One lazily created instance holds the HttpUtils
 * that download uses, and download reports progress, success with the target path, or failure
 * through DownloadCallback. The static display method first tries to decode the url's disk-cache
 * file and hands it straight to the callback. Otherwise it passes the view to BitmapUtils and
 * turns that library's completion or failure into BitmapCallback calls.
 */
package com.obvetro.scanner.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.obvetro.scanner.ui.MyApplication;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public final class MediaLoader {

	private static MediaLoader instance = null;
	private Context context = null;

	private MediaLoader() {
		httpUtils = new HttpUtils();
		context = MyApplication.getInstance();
	}

	public static MediaLoader getInstance() {
		if (instance == null) {
			instance = new MediaLoader();
		}
		return instance;
	}

	/**
	 * This null initializer runs before the constructor body, so the HttpUtils assigned there is
	 * kept.
	 */
	private HttpUtils httpUtils = null;

	public interface DownloadCallback {

		void onProgress(long total, long current);

		void onSuccess(String filePath);

		void onFailure(String msg);
	}

	public void download(final String targetPath, String downloadUrl,
			final DownloadCallback callback) {
		// An empty url fails at once without making a request. callback must be non-null here and
		// in onLoading.
		if (TextUtils.isEmpty(downloadUrl)) {
			callback.onFailure("no url");
			return;
		}
		httpUtils.download(downloadUrl, targetPath, false, false,
				new RequestCallBack<File>() {
					public void onSuccess(ResponseInfo<File> responseInfo) {
						if (callback != null) {
							callback.onSuccess(targetPath);
						}
					}

					public void onLoading(long total, long current,
							boolean isUploading) {
						callback.onProgress(total, current);
					}

					public void onFailure(HttpException error, String msg) {
						AppLogger.logException("scanner", msg, error);
						// This exact failure message is reported as success with the target path,
						// so an already complete file counts as downloaded.
						if (msg.equals("maybe the file has downloaded completely")) {
							if (callback != null) {
								callback.onSuccess(targetPath);
							}
						} else {
							callback.onFailure(msg);
						}
					}
				});
	}

	public interface BitmapCallback {

		/**
		 * Notified when Bitmap object load failed.
		 */
		void onLoadFailed();

		/**
		 * Notified when a Bitmap object has been loaded/loading successfully.
		 */
		void onLoadSuccess(Bitmap b);
	}

	/**
	 * Display image from url, using the disk cache first when it holds a
	 * usable bitmap.
	 */
	public static <T extends View> void display(final BitmapUtils bitmapUtils,
			T container, final String url, final BitmapCallback callback) {
		// On a cache hit the file is decoded at scale 1.0 and passed to callback synchronously,
		// and container is not touched.
		File cacheFile = bitmapUtils.getBitmapFileFromDiskCache(url);
		if (cacheFile != null) {
			String cachePath = cacheFile.getAbsolutePath();
			MyApplication.getInstance();
			Bitmap bitmap = DrawableUtil.decodeBitmap(cachePath, 1.0f);
			if (bitmap != null && !bitmap.isRecycled()) {
				callback.onLoadSuccess(bitmap);
				return;
			}
		}
		bitmapUtils.display(container, url, new DefaultBitmapLoadCallBack<T>() {

			@Override
			public void onLoadCompleted(T container, String uri,
					Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				super.onLoadCompleted(container, uri, bitmap, config, from);
				// Bitmap isRecycled问题特殊处理>>>
				File completedFile = bitmapUtils.getBitmapFileFromDiskCache(url);
				// This callback reports success only when the url now has a disk-cache file and
				// the bitmap is present and not recycled. A missing cache file is a failure even
				// when a bitmap arrived.
				if (completedFile != null) {
					String path = completedFile.getAbsolutePath();
					if (callback != null) {
						if (bitmap == null || bitmap.isRecycled()) {
							callback.onLoadFailed();
							AppLogger.logMessage(AppLogger.errorTag,
									"onLoadFailed arg2: isRecycled");
							return;
						}
						callback.onLoadSuccess(bitmap);
					}
				} else {
					if (callback != null) {
						callback.onLoadFailed();
					}
				}
			}

			@Override
			public void onLoadFailed(T container, String uri,
					Drawable loadFailureDrawable) {
				// The default failure handling runs first, then the uri is logged and the failure
				// reported.
				super.onLoadFailed(container, uri, loadFailureDrawable);
				AppLogger.logMessage(AppLogger.errorTag,
						"onLoadFailed loadFailureDrawable:" + uri);
				if (callback != null) {
					callback.onLoadFailed();
				}
			}
		});
	}

}
