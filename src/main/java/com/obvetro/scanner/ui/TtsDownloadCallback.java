/*
 * Reports a TTS engine download to a progress notification and to the OcrResultActivity that
 * started it. While bytes arrive, it marks the activity as downloading and updates notification
 * 0x00010000 with a percentage. On success it checks the archive's package name. A match offers
 * installation from the notification and opens the installer at once. Any other package is renamed
 * aside, and the user is asked, by its label, whether to download again. Failure shows the message
 * and offers the same retry, which starts a fresh download with a new callback.
 */
package com.obvetro.scanner.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.MediaLoader;
import com.obvetro.scanner.widget.WarningDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

final class TtsDownloadCallback implements MediaLoader.DownloadCallback {
	private final NotificationCompat.Builder builder;
	private final NotificationManager manager;
	/**
	 * Used to set its downloading flag and to show dialogs; each retry passes the same activity to
	 * the new callback.
	 */
	final OcrResultActivity activity;

	TtsDownloadCallback(OcrResultActivity activity, NotificationCompat.Builder builder, NotificationManager manager) {
		this.activity = activity;
		this.builder = builder;
		this.manager = manager;
	}

	@Override
	public void onProgress(long total, long current) {
		activity.downloading = true;
		int max = Long.valueOf(total).intValue();
		int progress = Long.valueOf(current).intValue();
		builder.setProgress(max, progress, false);
		DecimalFormat df = new DecimalFormat("0.00%");
		// The percentage is current over total. For example, 1,500,000 of 3,000,000 bytes formats
		// as 50.00%.
		builder.setContentInfo(df.format(1.0 * progress / max));
		manager.notify(0x00010000, builder.build());
	}

	@Override
	public void onSuccess(String destPath) {
		String packageName = "";
		boolean isTts = false;
		String lable = "";
		PackageManager packageManager = activity.getPackageManager();
		// Reads the downloaded archive's manifest without installing it. null means the file could
		// not be parsed as a package.
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(destPath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			if (applicationInfo != null) {
				packageName = applicationInfo.packageName;
				if (!TextUtils.isEmpty(packageName) && packageName.equals("com.google.android.tts")) {
					isTts = true;
				} else {
					// For any other package, a Resources object is built over the archive's assets
					// through reflection on AssetManager.addAssetPath, so its app label can be
					// read. Any failure leaves the label empty.
					try {
						Class<?> assetsCls = Class.forName(AssetManager.class.getName());
						Object assetsObj = assetsCls.newInstance();
						Method method = assetsCls.getDeclaredMethod("addAssetPath", String.class);
						method.invoke(assetsObj, destPath);
						Resources res = activity.getResources();
						Resources resatc = Resources.class.getConstructor(AssetManager.class, DisplayMetrics.class, Configuration.class).newInstance(assetsObj, res.getDisplayMetrics(), res.getConfiguration());
						lable = (String) resatc.getText(applicationInfo.labelRes);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for one second on every successful download, whichever branch follows.
		vibrator.vibrate(1000);
		if (isTts) {
			final Intent intent = AppUtils.getApkInstallIntent(activity, destPath);
			// Tapping the notification later opens the same install intent. FLAG_IMMUTABLE states
			// the mutability that recent Android releases require.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			builder.setTicker(activity.getString(R.string.notimana_update_clickhint));
			builder.setContentText(activity.getString(R.string.notimana_update_clickhint));
			builder.setContentIntent(pendingIntent);
			manager.notify(0x00010000, builder.build());

			activity.startActivity(intent);
		} else {
			File destFile = new File(destPath);
			// The unexpected file is moved to a timestamp name, so a retry downloads to the fixed
			// path again.
			File newFile = new File(destFile.getParent(), System.currentTimeMillis() + ".apk");
			destFile.renameTo(newFile);
			// If no label could be read, the dialog names the package instead.
			if (TextUtils.isEmpty(lable)) {
				lable = packageName;
			}
			WarningDialog dialog = new WarningDialog(activity, "", activity.getString(R.string.warning_update_kidnapped, lable), activity.getString(R.string.warning_ok), activity.getString(R.string.warning_cancel));
			dialog.show();
			dialog.listener = new WarningDialog.ButtonCallback() {

				@Override
				public void onConfirm() {
					String destPath = new File(FileUtil.getDir("app"), "GoogleTextToSpeech.apk").getAbsolutePath();
					NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						NotificationChannel notificationChannel = new NotificationChannel("update", "消息推送", NotificationManager.IMPORTANCE_DEFAULT);
						manager.createNotificationChannel(notificationChannel);
					}
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(activity.getApplicationContext(), "update");
					builder.setSmallIcon(R.drawable.appicon_small);
					builder.setTicker(activity.getString(R.string.notimana_update_ticker));
					builder.setContentTitle(activity.getString(R.string.notimana_update_title));
					builder.setContentText(activity.getString(R.string.notimana_update_tts_content));
					builder.setNumber(0);
					builder.setAutoCancel(true);
					manager.notify(0x00010000, builder.build());
					MediaLoader.getInstance().download(destPath, "https://downloads.example/apk/GoogleTextToSpeech.apk", new TtsDownloadCallback(activity, builder, manager));
				}

				@Override
				public void onCancel() {
				}
			};
		}
		// Cleared after either branch; a retry sets it again on its first progress report.
		activity.downloading = false;
	}

	@Override
	public void onFailure(String message) {
		// Cleared before the dialog, so the read button works again even if the retry is declined.
		activity.downloading = false;
		WarningDialog dialog = new WarningDialog(activity, "", activity.getString(R.string.notimana_update_fail_other, message), activity.getString(R.string.warning_ok), activity.getString(R.string.warning_cancel));
		dialog.show();
		dialog.listener = new WarningDialog.ButtonCallback() {

			@Override
			public void onConfirm() {
				String destPath = new File(FileUtil.getDir("app"), "GoogleTextToSpeech.apk").getAbsolutePath();
				NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel notificationChannel = new NotificationChannel("update", "消息推送", NotificationManager.IMPORTANCE_DEFAULT);
					manager.createNotificationChannel(notificationChannel);
				}
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(activity.getApplicationContext(), "update");
				builder.setSmallIcon(R.drawable.appicon_small);
				builder.setTicker(activity.getString(R.string.notimana_update_ticker));
				builder.setContentTitle(activity.getString(R.string.notimana_update_title));
				builder.setContentText(activity.getString(R.string.notimana_update_tts_content));
				builder.setNumber(0);
				builder.setAutoCancel(true);
				manager.notify(0x00010000, builder.build());
				MediaLoader.getInstance().download(destPath, "https://downloads.example/apk/GoogleTextToSpeech.apk", new TtsDownloadCallback(activity, builder, manager));
			}

			@Override
			public void onCancel() {
			}
		};
	}
}
