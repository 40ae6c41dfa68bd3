/*
 * Runs app update work as a started service: checking the server for a newer version and
 * downloading and installing the new APK. Each start intent carries a "loadType" integer list: 3
 * and 4 queue version checks on a single-thread executor, and 5 starts a download. Check results
 * go out as broadcasts using the ACTION_* constants, and details are stored in AppPrefs. The
 * download reports progress in one notification, id 0x10000, and through UpdateManager. It accepts
 * the APK only if its package name matches this app; otherwise it offers a retry intent that comes
 * back through onStartCommand.
 */
package com.obvetro.scanner.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obvetro.scanner.R;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.JsonHelper;
import com.obvetro.scanner.util.MediaLoader;
import com.obvetro.scanner.util.NotificationHolder;
import com.obvetro.scanner.util.UpdateManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 基础功能的service，如检查版本、下载更新等
 */

public class BaseService extends Service
{
	/**
	 * 需要进行版本更新的Action
	 */
	public static final String ACTION_NEED_UPDATE = BaseService.class.getName() + ".ACTION_NEED_UPDATE";

	/**
	 * 检查更新失败的Action
	 */
	public static final String ACTION_CHECK_UPDATE_FAIL = BaseService.class.getName() + ".ACTION_CHECK_UPDATE_FAIL";

	/**
	 * 不需要进行版本更新的Action
	 */
	public static final String ACTION_NONEED_UPDATE = BaseService.class.getName() + ".ACTION_NONEED_UPDATE";

	/**
	 * Single worker thread, so queued UpdateTasks run one at a time in the order they were
	 * submitted. It is created in onCreate and shut down in onDestroy, so onStartCommand can rely
	 * on it existing.
	 */
	private ExecutorService executor;

	@Override public void onCreate()
	{
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override public void onDestroy()
	{
		executor.shutdown();
		super.onDestroy();
	}


	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean inForeground = AppUtils.isAppInForeground();
		// On API 26+ a service started while the app is in the background must call
		// startForeground, so it is promoted here with a bare notification, id 2, on the "update"
		// channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !inForeground)
		{
			//API版本大于等于26
			Context context = MyApplication.getInstance();
			// The NotificationManager is cached in the shared static NotificationHolder and
			// fetched only the first time it is needed.
			if (NotificationHolder.notificationManager == null)
			{
				NotificationHolder.notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

			}
			//sdk 版本大于等于26
			if (Build.VERSION.SDK_INT >= 26)
			{
				NotificationChannel channel = new NotificationChannel("update", "消息推送", NotificationManager.IMPORTANCE_DEFAULT);
				NotificationHolder.notificationManager.createNotificationChannel(channel);
			}
			Notification builder = new NotificationCompat.Builder(context, "update").build();
			startForeground(2, builder);
		}

		if(intent != null)
		{
			// Codes: 4 is a user-requested check, 3 is an automatic check that runs only once
			// until the pref flag is reset, and 5 is a download. If both 4 and 3 are present, 4 is
			// queued first.
			ArrayList<Integer> types = intent.getIntegerArrayListExtra("loadType");
			if(types != null)
			{
				if(types.contains(4))	//网络版本检查更新(仅主动)
					executor.execute(new UpdateTask(4));

				if(types.contains(3))	//网络版本检查更新(先判断是否已提醒后再提醒)
					executor.execute(new UpdateTask(3));

				if(types.contains(5))    //下载更新
				{
					final String updateVersion = intent.getStringExtra("updateVersion");
					final String updateUrl = intent.getStringExtra("updateUrl");

					// Both the version and the remote URL are required; if either is missing, a
					// type-5 request does nothing.
					if (!TextUtils.isEmpty(updateVersion) && !TextUtils.isEmpty(updateUrl))
					{
						// For example, updateVersion "2.1" saves to "Scanner2.1.apk" inside
						// FileUtil.getDirPath("app"); updateurl then holds this local absolute
						// path, while updateUrl is the remote address.
						String savePath = "Scanner" + updateVersion + ".apk";
						String localsave = FileUtil.getDirPath("app");
						File f = new File(localsave, savePath);
						final String updateurl = f.getAbsolutePath();

						final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						if (Build.VERSION.SDK_INT >= 26) {
							NotificationChannel channel = new NotificationChannel("update", "消息推送", NotificationManager.IMPORTANCE_DEFAULT);
							notificationManager.createNotificationChannel(channel);
						}

						final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "update");
						builder.setSmallIcon(R.drawable.appicon_small);
						builder.setTicker(getString(R.string.notimana_update_ticker));
						builder.setContentTitle(getString(R.string.notimana_update_title));
						builder.setContentText(getString(R.string.notimana_update_content));
						builder.setNumber(0);
						builder.setAutoCancel(true);
						// Every later progress, success and failure update reuses id 0x10000, so
						// they all replace this one notification instead of stacking new ones.
						notificationManager.notify(0x10000, builder.build());

						// The local target path is passed first and the remote URL second.
						MediaLoader.getInstance().download(updateurl, updateUrl, new MediaLoader.DownloadCallback()
						{
							@Override
							public void onProgress(long total, long cursize)
							{
								// Byte counts are narrowed to int for
								// NotificationCompat.setProgress. For example, cursize 512000 of
								// total 1024000 gives a half-filled bar, content info "50.00%",
								// and showDownloadProgress(0.5f).
								int progress = Long.valueOf(cursize).intValue();
								int ttotal = Long.valueOf(total).intValue();

								builder.setProgress(ttotal, progress, false);
								builder.setContentInfo(new DecimalFormat("0.00%").format(progress * 1.0 / ttotal));
								notificationManager.notify(0x10000, builder.build());

								UpdateManager.showDownloadProgress(cursize * 1.0f / total);
							}

							@Override
							public void onSuccess(String resulturi)
							{

								// Reads the downloaded archive's manifest to confirm it belongs to
								// this app before installing. updateSuccess becomes true only when
								// the archive's package name equals getPackageName().
								PackageInfo info = getPackageManager().getPackageArchiveInfo(resulturi, PackageManager.GET_ACTIVITIES);
								boolean updateSuccess = false;
								String packageName = "";
								String kidnapperName = "";
								if(info != null )
								{
									ApplicationInfo appInfo = info.applicationInfo;
									if(appInfo != null)
									{
										packageName = appInfo.packageName;
										if(!TextUtils.isEmpty(packageName) && packageName.equals(getPackageName()))
										{
											updateSuccess = true;
										}
										else
										{
											// For a mismatched package, reflection builds a
											// Resources object over the downloaded APK (a new
											// AssetManager with addAssetPath) to read that app's
											// display label from labelRes. If anything throws,
											// kidnapperName stays empty and the package name is
											// shown instead.
											try
											{
												Class<?> assetMagCls = Class.forName(AssetManager.class.getName());
												Object assetMag = assetMagCls.newInstance();
												Method method =
												assetMagCls.getDeclaredMethod("addAssetPath", String.class);
												method.invoke(assetMag, resulturi);

												Resources res = getResources();
												Class[] typeArgs = new Class[3];
												typeArgs[0] = AssetManager.class;
												typeArgs[1] = DisplayMetrics.class;
												typeArgs[2] = Configuration.class;
												Constructor resCtor = Resources.class.getConstructor(typeArgs);
												Object[] valueArgs = new Object[3];
												valueArgs[0] = assetMag;
												valueArgs[1] = res.getDisplayMetrics();
												valueArgs[2] = res.getConfiguration();
												res = (Resources) resCtor.newInstance(valueArgs);

												AppLogger.logMessage("scanner", "res:" + res + ",appInfo.labelRes:" + appInfo.labelRes);
												kidnapperName = (String) res.getText(appInfo.labelRes);
											}
											catch(Exception e)
											{
												e.printStackTrace();
												AppLogger.logException("scanner", "", e);
											}


										}

										AppLogger.logMessage("scanner", "name:" + kidnapperName + ",packageName:" + packageName);
									}


								}

								// The phone vibrates for one second after every completed
								// download, whether or not the package check passes.
								Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
								vibrator.vibrate(1000);

								if(updateSuccess)
								{
									// The installer is both launched right away and attached to
									// the notification, so tapping the notification can reopen it.
									Intent installIntent = AppUtils.getApkInstallIntent(BaseService.this, resulturi);
									PendingIntent pi = PendingIntent.getActivity(BaseService.this, 0, installIntent, 0);
									builder.setTicker(getString(R.string.notimana_update_clickhint));
									builder.setContentText(getString(R.string.notimana_update_clickhint));
									builder.setContentIntent(pi);
									notificationManager.notify(0x10000, builder.build());

									startActivity(installIntent);
									UpdateManager.dismissDownloadProgress();
								}
								else
								{
									// The rejected file is renamed to a millisecond timestamp, for
									// example "1712345678901.apk", which frees the
									// Scanner<version>.apk path for a retry.
									File file = new File(resulturi);
									File newFile = new File(file.getParent(), System.currentTimeMillis() + ".apk");
									file.renameTo(newFile);

									// The retry PendingIntent restarts this service with loadType
									// [5] and the same URL and version, so tapping the
									// notification goes through the type-5 branch again.
									Intent refreshIntent = new Intent(BaseService.this, BaseService.class);
									ArrayList<Integer> types = new ArrayList<Integer>();
									types.add(5);
									refreshIntent.putExtra("loadType", types);
									refreshIntent.putExtra("updateUrl", updateUrl);
									refreshIntent.putExtra("updateVersion", updateVersion);
									PendingIntent pi = PendingIntent.getService(BaseService.this, 0, refreshIntent, 0);
									builder.setTicker(getString(R.string.notimana_update_fail));
									builder.setContentTitle(getString(R.string.notimana_update_fail));
									// The message names the other app by its label if it was read,
									// otherwise by its package name, which is empty if the archive
									// could not be parsed.
									builder.setContentText(getString(R.string.notimana_update_kidnapped, TextUtils.isEmpty(kidnapperName) ? packageName : kidnapperName));
									builder.setContentIntent(pi);
									notificationManager.notify(0x10000, builder.build());
									String reason = getString(R.string.warning_update_kidnapped, TextUtils.isEmpty(kidnapperName) ? packageName : kidnapperName);
									UpdateManager.showRedownloadDialog(reason, updateUrl, updateVersion);
								}
							}

							@Override
							public void onFailure(String message)
							{
								// A failed download offers the same retry path as a rejected
								// package: a service PendingIntent on the notification plus a
								// redownload dialog showing the failure message.
								Intent refreshIntent = new Intent(BaseService.this, BaseService.class);
								ArrayList<Integer> types = new ArrayList<Integer>();
								types.add(5);
								refreshIntent.putExtra("loadType", types);
								refreshIntent.putExtra("updateUrl", updateUrl);
								refreshIntent.putExtra("updateVersion", updateVersion);
								PendingIntent pi = PendingIntent.getService(BaseService.this, 0, refreshIntent, 0);
								builder.setTicker(getString(R.string.notimana_update_fail));
								builder.setContentTitle(getString(R.string.notimana_update_fail));
								builder.setContentText(getString(R.string.notimana_update_fail_other, message));
								builder.setContentIntent(pi);
								notificationManager.notify(0x10000, builder.build());
								UpdateManager.showRedownloadDialog(message, updateUrl, updateVersion);
							}
						});
					}

				}

			}

		}

		// The start mode is whatever the base Service returns by default.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Binding is not supported; the service is used only through startService-style intents.
	 */
	@Override public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Although it extends Thread, it is only handed to the executor as a Runnable, so run()
	 * executes on the executor's worker thread. The name set in the constructor applies only to
	 * this unstarted Thread object.
	 */
	final class UpdateTask extends Thread
	{
		private int type;

		private UpdateTask(int type)
		{
			this.setName(getClass().getName() + "/" + this.getName());
			this.type = type;
		}

		@Override public final void run()
		{
			// Once this flag is true, type-3 tasks skip the network entirely, while type-4 tasks
			// always check.
			boolean hasChecked = AppPrefs.getInstance().getBoolean("KEY_UPDATE_BOL_HASCHECKED");
			AppLogger.logMessage("scanner", "hasChecked:" + hasChecked);
			if((type == 3 && !hasChecked) || type == 4)
			{
				CloudApi api = CloudApi.getInstance();
				try
				{
					String curVersionName = AppUtils.getVersionName();
					int curVersionCode = AppUtils.getVersionCode();
					JSONObject obj = new JSONObject();
					obj.put("versionName", curVersionName);
					obj.put("versionCode", curVersionCode);
					String body = obj.toString();
					// Posts the current version as JSON, for example
					// {"versionName":"1.0","versionCode":3}, with no extra headers. Any network,
					// response or JSON error falls through to the catch below.
					String result = api.httpPost("https://api.example/api/client-versions/checkUpdate", body,(HashMap<String, String>) null,"utf-8");
					AppLogger.logMessage("scanner", body + ", result:" + result);
					CloudApi.parseResponse(result);
					JSONObject jsonObj = new JSONObject(result);
					JSONObject updateObj = jsonObj.optJSONObject("update");
					// Set after the response parses, before the update object is examined, so even
					// an "up to date" answer stops later automatic checks.
					AppPrefs.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", true);
					// A missing "update" object means no newer version. Only a manual check
					// reports this, with ACTION_NONEED_UPDATE; an automatic check stays silent.
					if(updateObj == null)
					{
						if(type == 4)
							MyApplication.getInstance().sendBroadcast(new Intent(ACTION_NONEED_UPDATE));
						return;
					}
					final String clientVersion = JsonHelper.getStringOrEmpty(updateObj, "clientVersion");
					final String clientUrl = JsonHelper.getStringOrEmpty(updateObj, "clientUrl");
					String clientText = JsonHelper.getStringOrEmpty(updateObj, "notes");
					if(TextUtils.isEmpty(clientText))
					{
						clientText = MyApplication.getInstance().getString(R.string.warning_default_update_detail);
					}
					final String updateDetail = clientText;
					// Stored as ints: updateForce is 1 when clientCoerce is true, otherwise 0.
					// needRemind is 1 when remind is true (the default when absent) and 2 when it
					// is false.
					boolean coerce = updateObj.optBoolean("clientCoerce", false);
					final int needForceUpdate = coerce ? 1 : 0;

					boolean remind = updateObj.optBoolean("remind", true);
					final int needRemind = remind ? 1 : 2;
					// Without both a version and a URL there is nothing to download; a manual
					// check reports ACTION_CHECK_UPDATE_FAIL with a fixed reason.
					if(TextUtils.isEmpty(clientVersion) || TextUtils.isEmpty(clientUrl))
					{
						if(type == 4)
						{
							Intent intent = new Intent(ACTION_CHECK_UPDATE_FAIL);
							intent.putExtra("failReason", MyApplication.getInstance().getString(R.string.if_no_updateinfo));
							MyApplication.getInstance().sendBroadcast(intent);
						}
						return;
					}
					String notHintVersion = AppPrefs.getInstance().getString("KEY_UPDATE_STR_NOT_HINT");

					AppLogger.logMessage("scanner", "notHintVersion:" + notHintVersion + ",clientVersion:" + clientVersion + ",type:" + type);
					// An automatic check alerts unless this is the version the user chose not to
					// be reminded about, and a forced update overrides that choice. For example,
					// notHint "2.0" with clientVersion "2.0" sends nothing unless clientCoerce is
					// true. Details are saved to prefs and sent as an ordered broadcast with
					// autoCheck true.
					if(type == 3 && (!notHintVersion.equals(clientVersion) || needForceUpdate == 1))
					{
						AppLogger.logMessage("scanner", "sendOrderedBroadcast");
						AppPrefs.getInstance().putString("updateVersion", clientVersion);
						AppPrefs.getInstance().putString("updateUrl", clientUrl);
						AppPrefs.getInstance().putString("updateContent", updateDetail);
						AppPrefs.getInstance().putInt("updateForce", needForceUpdate);
						AppPrefs.getInstance().putInt("needRemind", needRemind);
						Intent intent = new Intent(ACTION_NEED_UPDATE);
						intent.putExtra("updateVersion", clientVersion);
						intent.putExtra("updateUrl", clientUrl);
						intent.putExtra("updateContent", updateDetail);
						intent.putExtra("updateForce", needForceUpdate);
						intent.putExtra("autoCheck", true);
						MyApplication.getInstance().sendOrderedBroadcast(intent, null);
					}
					else if(type == 4)
					{
						AppPrefs.getInstance().putInt("needRemind", 1);
						AppPrefs.getInstance().putString("KEY_UPDATE_STR_NOT_HINT", "");
						Intent intent = new Intent(ACTION_NEED_UPDATE);
						intent.putExtra("updateVersion", clientVersion);
						intent.putExtra("updateUrl", clientUrl);
						intent.putExtra("updateContent", updateDetail);
						intent.putExtra("updateForce", needForceUpdate);
						intent.putExtra("autoCheck", false);
						MyApplication.getInstance().sendBroadcast(intent);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// Errors are reported only for manual checks; an automatic check fails
					// silently, and its has-checked flag stays unset if the failure came before it
					// was written.
					if(type == 4)
					{
						Intent intent = new Intent(ACTION_CHECK_UPDATE_FAIL);
						intent.putExtra("failReason", CloudApi.errorMessage(e, null));
						MyApplication.getInstance().sendBroadcast(intent);
					}
				}
			}
		}
	}
}
