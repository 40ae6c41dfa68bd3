/*
 * Static helpers that read facts about the running app through the application singleton's
 * context: whether its own process is in the foreground, an install intent for an APK file, its
 * version name and code, and values from its manifest meta-data. The package-manager lookups catch
 * a missing-package error, print it and fall back to null, 0 or an empty string instead of
 * throwing.
 */
package com.obvetro.scanner.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.obvetro.scanner.ui.MyApplication;

import java.io.File;
import java.util.List;

@SuppressWarnings("deprecation")
public final class AppUtils {

	/**
	 * Scans the running processes for one whose name equals this package and whose importance is
	 * foreground; a null process list counts as background.
	 */
	public static boolean isAppInForeground() {
		
		final Context context = MyApplication.getInstance();
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final String pkg = context.getPackageName();
		List<RunningAppProcessInfo> processList = am.getRunningAppProcesses();
		
		if (processList == null) {
			return false;
		}
		
		for (final RunningAppProcessInfo process : processList) {
			if (process.processName.equals(pkg) && process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Builds a VIEW intent typed as an APK archive. From API 24 the file is shared through a
	 * FileProvider content URI with a read grant, and the authority must match a provider declared
	 * for this package. Below API 24 it is a plain file URI. NEW_TASK lets the intent start from a
	 * non-activity context.
	 */
	public static Intent getApkInstallIntent(final Context context, final String filePath) {
		final Intent intent = new Intent();
		Uri data = null;
		
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if (Build.VERSION.SDK_INT >= 24) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(filePath));
		} else {
			data = Uri.fromFile(new File(filePath));
		}
		
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		return intent;
	}
	
	
	public static String getVersionName() {
		final PackageManager packageManager = MyApplication.getInstance().getPackageManager();
		try {
			return packageManager.getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static int getVersionCode() {
		final PackageManager packageManager = MyApplication.getInstance().getPackageManager();
		try {
			return packageManager.getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Reads a meta-data value as a string. When the value is not a string, it falls back to
	 * getInt, so a number 5 yields "5" and a missing key yields "0". An empty result becomes the
	 * empty string. The lock serializes this with other code holding the same lock.
	 */
	public static String getMetaDataString(final String key) {
		String str = "";
		try {
			synchronized (TextUtil.SYN_PKGMNG) {
				ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager()
						.getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
				str = appInfo.metaData.getString(key);
				if (str == null) {
					int i = appInfo.metaData.getInt(key);
					str = String.valueOf(i);
				}
			}
			if (TextUtils.isEmpty(str)) {
				str = "";
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return str;
	}	
	
	/**
	 * Unlike getMetaDataString, this reads without the shared lock; a missing key or a non-int
	 * value gives 0.
	 */
	public static int getMetaDataInt(final String key) {
		int i = 0;
		try {
			ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager()
					.getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			i = appInfo.metaData.getInt(key);
		}catch (final NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return i;
	}

}
