package com.obvetro.scanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.obvetro.util.AppUtil;
import com.obvetro.util.DisplayUtil;
import com.obvetro.util.ForegroundUtil;

public class BaseFragmentActivity extends FragmentActivity {
	//是否下次onStop日志必须跳转, 某些时候调用第三方应用, 判断自己在前台故不跳转日志.
	protected boolean skipNextStop = false;
	private boolean pendingLauncher = false;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayUtil.setStatusBarColor(this, 0xFFFFFF);
		DisplayUtil.setStatusBarLightMode(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(pendingLauncher) {
			String publishChannel = AppUtil.getPublishChannel(BaseFragmentActivity.this);
			// Cleared before the channel check, so an empty channel drops the pending launch
			// instead of retrying it on a later resume.
			pendingLauncher = false;
			if (!TextUtils.isEmpty(publishChannel)) {
				Intent intent = new Intent(BaseFragmentActivity.this, LauncherActivity.class);
				intent.putExtra("source", LauncherActivity.Source.Other.name());
				intent.putExtra("platform", publishChannel);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Queue the launcher only when the whole app has left the foreground, the user is not a
		// member, and no subclass asked to skip this stop.
		if(!ForegroundUtil.isAppForeground() && !AppUtil.isMember() && !skipNextStop) {
			pendingLauncher = true;
		}
		// The skip flag covers a single onStop, so it has to be set again before each outside
		// launch.
		skipNextStop = false;
	}

}
