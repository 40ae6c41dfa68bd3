/*
 * Tints the status bar white with dark icons on create. When the app leaves the foreground for a
 * non-VIP user, it opens LauncherActivity on the next resume. onStop sets the pending flag and
 * onResume consumes it.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.DeviceUtils;

public class BaseActivity extends FragmentActivity {
	//是否下次onStop日志必须跳转, 某些时候调用第三方应用, 判断自己在前台故不跳转日志.
	protected boolean skipNextStop = false;
	/**
	 * Set in onStop and cleared on the first onResume after it, so one trip to the background
	 * opens the launcher at most once.
	 */
	private boolean pendingLauncher = false;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.setStatusBarColor(this, 0xFFFFFFFF);
		DeviceUtils.setStatusBarLightMode(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(pendingLauncher) {
			String publishChannel = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
			pendingLauncher = false;
			// The flag is already cleared, so with no channel metadata this return goes on without
			// a launcher.
			if (!TextUtils.isEmpty(publishChannel)) {
				Intent intent = new Intent(BaseActivity.this, LauncherActivity.class);
				intent.putExtra("source", LauncherActivity.LaunchSource.Other.name());
				intent.putExtra("platform", publishChannel);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(!AppUtils.isAppInForeground() && !AppUtils2.isVipUser() && !skipNextStop) {
			pendingLauncher = true;
		}
		// The skip covers only one stop.
		skipNextStop = false;
	}

}
