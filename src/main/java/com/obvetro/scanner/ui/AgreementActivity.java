/*
 * Shows a web page in a WebView, chosen by the int extra "type". Values 0 to 3 pick an agreement,
 * privacy, help or membership-details page, with an address that depends on device language and a
 * build channel value. Value 4 loads the "url" extra under the "title" extra. A WebViewClient
 * shows a loading dialog while pages load and decides what to do on SSL errors. Back steps through
 * WebView history before finishing. Zoom buttons are hidden through setDisplayZoomControls, or on
 * older API levels through a controller fetched by reflection that onTouchEvent hides.
 */
package com.obvetro.scanner.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.WarningDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 协议
 */
public class AgreementActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout backLayout;
	private RelativeLayout titleLayout;
	private TextView titleView;
	/**
	 * Set from isXxhdpi and used only for the page's default font size and the title text size.
	 */
	private boolean isSmallScreen = false;
	private int themeColor;

	private WebView webView;

	/**
	 * Set only below Honeycomb, via reflection; stays null otherwise.
	 */
	private ZoomButtonsController zoomController;
	private LoadingDialog loadingDialog;

	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		Intent intent = getIntent();
		// Defaults to 0, the agreement page; values outside 0 to 4 leave the title unset and load
		// nothing.
		int type = intent.getIntExtra("type", 0);
		String webUrl = intent.getStringExtra("url");
		String webTitle = intent.getStringExtra("title");

		themeColor = ThemeColors.getThemeColor();
		isSmallScreen = DeviceUtils.isXxhdpi();

		// 标题
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		// This local shadows the field: it comes from setStatusBarColor and only picks the title
		// bar height, 35dp or 50dp. The cast below requires the title bar to sit in a
		// LinearLayout.
		boolean isSmallScreen = DeviceUtils.setStatusBarColor(this,
				ThemeColors.getThemeColor());
		ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
		if (isSmallScreen) {
			((android.widget.LinearLayout.LayoutParams) layoutParams).height = DeviceUtils
					.dpToPx(35);
		} else {
			((android.widget.LinearLayout.LayoutParams) layoutParams).height = DeviceUtils
					.dpToPx(50);
		}

		titleView = (TextView) findViewById(R.id.tv_title);
		if (type == 0) {
			titleView.setText(getString(R.string.agree_title_agree));
		} else if (type == 1) {
			titleView.setText(getString(R.string.agree_title_privacy));
		} else if (type == 2) {
			titleView.setText(getString(R.string.agree_title_help));
		} else if (type == 3) {
			titleView.setText(getString(R.string.member_more));
		} else if (type == 4) {
			titleView.setText(webTitle);
		}
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView backImg = (ImageView) findViewById(R.id.iv_back);

		AppUtils2.applyToolbarStyle(titleLayout, titleView, backImg);

		webView = (WebView) findViewById(R.id.wv_help);
		loadingDialog = new LoadingDialog(this, true, true);
		// The loading dialog is shown when each page starts and hidden when it finishes.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingDialog.show();
			};

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingDialog.hide();
			}

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {
				// Only for one channel value is the user asked whether to continue past the SSL
				// error; any other channel cancels the load at once.
				if (AppUtils.getMetaDataString("BaiduMobAd_CHANNEL").equals(
						"google")) {
					String msg = getString(R.string.warning_ssl_fail);
					String positiveButton = getString(R.string.warning_continue);
					String negativeButton = getString(R.string.warning_cancel);
					WarningDialog warningDialog = new WarningDialog(
							AgreementActivity.this,
							getString(R.string.warning_hint), msg,
							positiveButton, negativeButton);
					warningDialog.show();
					// The handler waits until the user picks: confirm proceeds with the load,
					// cancel stops it.
					warningDialog.listener = new WarningDialog.ButtonCallback() {
						@Override
						public void onConfirm() {
							handler.proceed();// 接受http请求
						}

						@Override
						public void onCancel() {
							handler.cancel();// 取消http请求
						}
					};
				} else {
					handler.cancel();// 取消http请求
				}
			}
		});

		@SuppressWarnings("deprecation")
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);// 内置缩放
		webSettings.setAppCachePath(getApplicationContext().getDir("cache",
				MODE_PRIVATE).getPath());
		webSettings.setAppCacheEnabled(true);
		webSettings.setJavaScriptEnabled(true);

		CloudApi.getInstance();
		// When getNetworkType returns anything but 0 the cache is bypassed; when it returns 0 the
		// cache is tried before the network.
		if (CloudApi.getNetworkType() != 0) {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);// 不显示webview缩放按钮
		} else {
			// If the reflective lookup or call fails, the stack trace is printed and
			// zoomController stays null, so onTouchEvent only consumes touches.
			Class webViewClass = WebView.class;
			Method m;
			try {
				m = webViewClass.getMethod("getZoomButtonsController");
				zoomController = (ZoomButtonsController) m.invoke(webView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		boolean isChinese = DeviceUtils.isChineseLanguage();
		boolean isTaiwan = DeviceUtils.isTaiwanLocale();
		String vender = "";
		// One channel value inserts a path prefix. Help pages replace an empty prefix with a
		// "scanner" path segment.
		if (AppUtils.getMetaDataString("BaiduMobAd_CHANNEL").equals("vivo")) {
			vender = "scanner_v/";
		}

		if (type == 0) {
			// Agreement and privacy pages use the Chinese variant for either a Chinese or a Taiwan
			// locale.
			if (isChinese || isTaiwan) {
				webView.loadUrl("http://site.example/" + vender
						+ "scanner_EULA_zhcn.html");
			} else {
				webView.loadUrl("http://site.example/" + vender
						+ "scanner_EULA.html");
			}

		} else if (type == 1) {
			if (isChinese || isTaiwan) {
				webView.loadUrl("http://site.example/" + vender
						+ "scanner_privacy_zhcn.html");
			} else {
				webView.loadUrl("http://site.example/" + vender
						+ "scanner_privacy.html");
			}
		} else if (type == 2) {
			// The Taiwan help page needs both isChinese and isTaiwan; isTaiwan alone falls through
			// to the English help page.
			if (isChinese) {
				if (isTaiwan) {
					webView.loadUrl("http://www.site.example/"
							+ (TextUtils.isEmpty(vender) ? "scanner" : vender)
							+ "/help/tc/index.html");
				} else {
					webView.loadUrl("http://www.site.example/"
							+ (TextUtils.isEmpty(vender) ? "scanner" : vender)
							+ "/help/cn/index.html");
				}
			} else {
				webView.loadUrl("http://www.site.example/"
						+ (TextUtils.isEmpty(vender) ? "scanner" : vender)
						+ "/help/en/index.html");
			}
		} else if (type == 3) {
			// The page address comes from the cached system parameters, keyed by language; a
			// missing key yields null as the URL.
			ArrayList<String> arrayList = new ArrayList<String>();
			HashMap<String, String> cacheMap = CloudApi.getInstance().loadSysParams(
					arrayList, false);

			if (isChinese) {
				if (isTaiwan) {
					webView.loadUrl(cacheMap.get("PAYMENT_MORE_URL_ZHHANT"));
				} else {
					webView.loadUrl(cacheMap.get("PAYMENT_MORE_URL_ZHCN"));
				}
			} else {
				webView.loadUrl(cacheMap.get("PAYMENT_MORE_URL_EN"));
			}
		} else if (type == 4) {
			webView.loadUrl(webUrl);
		}

		// 适配
		webSettings.setDefaultFontSize(this.isSmallScreen ? 13 : 16);
		titleView.setTextSize(this.isSmallScreen ? 15 : 18);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true, consuming every touch after super has run.
		super.onTouchEvent(event);
		if (zoomController != null) {
			zoomController.setVisible(false);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// back
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_back:// 返回
			onBackPressed();
			break;
		}
	}
}
