/*
 * Carries out a single share and then closes itself, reporting the outcome to a static
 * ShareCallback. The shareType extra picks QQ friends (0), Qzone (1), a WeChat chat (2) or WeChat
 * Moments (3). QQ outcomes arrive through an IUiListener, which the SDK reaches via
 * onActivityResult. WeChat outcomes arrive as a WXEntryActivity broadcast caught by the inner
 * receiver, which is registered on the application context and unregistered in onDestroy. The
 * onPause/onResume pair closes the screen when the user comes back after the share app covered it.
 */
package com.obvetro.scanner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvetro.scanner.model.ShareContent;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQShareActivity extends BaseActivity {

	/**
	 * Set on the first pause, which for a share is normally the hand-off to the other app.
	 */
	private boolean paused = false;
	private MyBroadcastReceiver shareReceiver;
	private IUiListener uiListener;
	/**
	 * Static, so it is shared by every instance. The last setter wins, and nothing in this class
	 * clears it.
	 */
	private static ShareCallback callback;

	public static void setCallback(ShareCallback callback) {
		QQShareActivity.callback = callback;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 已调起过分享后回到本页面，则退出
		if (paused) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		int shareType = intent.getIntExtra("shareType", -1);
		if (shareType == -1) {
			finish();
			return;
		}

		ShareContent mShareContent = (ShareContent) intent
				.getSerializableExtra("shareContent");
		if (mShareContent == null) {
			finish();
			return;
		}
		String title = mShareContent.title;
		String titleUrl = mShareContent.titleUrl;
		String text = mShareContent.text;
		String imagePath = mShareContent.imagePath;
		// The image URL is read from the shareUrl field.
		String imageUrl = mShareContent.shareUrl;
		switch (shareType) {
			// Qzone takes a list of image URLs. Here it holds exactly one entry, which may be null
			// if shareUrl is unset.
			case 1: {// QQ空间
				Bundle params = new Bundle();
				params.putInt("shareType", 1);
				params.putInt("req_type", 1);
				params.putString("title", title);
				params.putString("targetUrl", titleUrl);

				ArrayList<String> imageUrlList = new ArrayList<String>();
				imageUrlList.add(imageUrl);
				params.putStringArrayList("imageUrl", imageUrlList);
				Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
				// Kept in a field so onActivityResult can hand results back to it. Each outcome
				// notifies the callback if one is set, then finishes.
				uiListener = new IUiListener() {
					@Override
					public void onWarning(int i) {
						AppLogger.logMessage("scanner", "onWarning, i:" + i);
					}

					@Override
					public void onCancel() {
						AppLogger.logMessage("scanner", "onCancel");
						if (QQShareActivity.callback != null)
							QQShareActivity.callback.onCancel2();
						QQShareActivity.this.finish();
					}

					@Override
					public void onError(UiError uiError) {
						AppLogger.logMessage("scanner", "UiError:" + uiError.errorMessage);
						if (QQShareActivity.callback != null)
							QQShareActivity.callback
									.onError2(uiError.errorMessage);
						QQShareActivity.this.finish();
					}

					@Override
					public void onComplete(Object result) {
						AppLogger.logMessage("scanner", "onComplete:" + result.toString());
						if (QQShareActivity.callback != null)
							QQShareActivity.callback.onSuccess();
						QQShareActivity.this.finish();
					}

				};
				mTencent.shareToQzone(QQShareActivity.this, params, uiListener);
				// Returning here has the same effect as the break used by the other cases, since
				// nothing follows the switch.
				return;
			}
			case 0: {// QQ好友
				Bundle params = new Bundle();
				params.putInt("shareType", 0);
				params.putInt("req_type", 1);
				params.putString("title", title);
				params.putString("summary",text);
				params.putString("targetUrl",titleUrl);
				params.putString("imageUrl",imageUrl);
				Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
				uiListener = new IUiListener() {

					@Override
					public void onWarning(int code) {
						AppLogger.logMessage("scanner", "onWarning, i:" + code);
					}

					@Override
					public void onCancel() {
						AppLogger.logMessage("scanner", "onCancel");
						if (QQShareActivity.callback != null)
							QQShareActivity.callback.onCancel2();
						QQShareActivity.this.finish();
					}

					@Override
					public void onError(UiError uiError) {
						AppLogger.logMessage("scanner", "UiError:" + uiError.errorMessage);
						if (QQShareActivity.callback != null)
							QQShareActivity.callback
									.onError2(uiError.errorMessage);
						QQShareActivity.this.finish();
					}

					@Override
					public void onComplete(Object result) {
						AppLogger.logMessage("scanner", "onComplete:" + result.toString());
						if (QQShareActivity.callback != null)
							QQShareActivity.callback.onSuccess();
						QQShareActivity.this.finish();
					}

				};
				mTencent.shareToQQ(QQShareActivity.this, params, uiListener);
				break;
			}
			case 2:
			case 3: {// 微信好友 / 朋友圈
				// Both WeChat types share one path. isMoment only selects the scene and the text
				// fallback.
				boolean isMoment = (shareType == 3);

				shareReceiver = new MyBroadcastReceiver();
				IntentFilter shareIntentFilter = new IntentFilter();
				shareIntentFilter.addAction(WXEntryActivity.SHARE_RESULT_ACTION);
				// Registered before sendReq so the result broadcast can be caught. The same
				// application context must be used to unregister in onDestroy.
				getApplicationContext().registerReceiver(shareReceiver, shareIntentFilter);

				IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds serves as the request's transaction id.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.scene = isMoment ? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;

				WXMediaMessage msg = null;

				if (isMoment) {// 分享到朋友圈
					if (TextUtils.isEmpty(imagePath)) {
						WXTextObject textObj = new WXTextObject();
						// For Moments, an empty text falls back to the title. For example, text ""
						// and title "Scan" send "Scan".
						textObj.text = TextUtils.isEmpty(text) ? title : text;
						msg = new WXMediaMessage();
						msg.mediaObject = textObj;
						msg.description = TextUtils.isEmpty(text) ? title : text;
						msg.mediaTagName = "我是mediaTagName啊";
						req.message = msg;
					} else {
						AppLogger.logMessage("scanner", "imagePath:" + imagePath + ",isMoment:" + isMoment + ",title:" + title + ",text:" + text);
						WXWebpageObject mediaObject = new WXWebpageObject();
						mediaObject.webpageUrl = titleUrl;
						msg = new WXMediaMessage(mediaObject);
						msg.title = title;
						msg.description = text;

						// With an image, the share becomes a web-page link to titleUrl, with the
						// image decoded at 150x150 and converted to bytes as the thumbnail.
						Bitmap bitmap = DrawableUtil.decodeBitmap(imagePath, 150, 150, 0.0F);
						byte[] bs = DrawableUtil.bitmapToBytes(bitmap);
						msg.thumbData = bs;
						req.message = msg;
					}
				} else {// 分享到朋友
					if (TextUtils.isEmpty(imagePath)) {
						WXTextObject textObj = new WXTextObject();
						// Unlike the Moments branch, the chat text has no title fallback.
						textObj.text = text;
						msg = new WXMediaMessage();
						msg.mediaObject = textObj;
						msg.description = text;
                        msg.mediaTagName = "我是mediaTagName啊";
						req.message = msg;
					} else {
						WXWebpageObject mediaObject = new WXWebpageObject();
						mediaObject.webpageUrl = titleUrl;
						msg = new WXMediaMessage(mediaObject);
						msg.title = title;
						msg.description = text;
						// This overrides the assignments just above. When text is null or empty
						// the description becomes "" rather than null.
						if (!TextUtils.isEmpty(text)){
							msg.description = text;
							msg.title = title;
						}else{
							msg.description = "";
							msg.title = title;
						}

						Bitmap bitmap = DrawableUtil.decodeBitmap(imagePath, 150, 150, 0.0F);
						byte[] bs = DrawableUtil.bitmapToBytes(bitmap);
						msg.thumbData = bs;
						req.message = msg;
					}
				}
				api.sendReq(req);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only these two request codes are forwarded, and only once a QQ path has created the
		// listener.
		if (requestCode == 10104
				|| requestCode == 10103) {
			if (uiListener != null)
				Tencent.onActivityResultData(requestCode, resultCode, data,
						uiListener);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the WeChat types create the receiver, so this is skipped for QQ shares.
		if (shareReceiver != null) {
			getApplicationContext().unregisterReceiver(shareReceiver);
			shareReceiver = null;
		}
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			final String action = intent.getAction();
			if (action == null) {
				return;
			}

			if (action.equals(WXEntryActivity.SHARE_RESULT_ACTION)) {
				if (QQShareActivity.callback != null){
					String reason = intent.getStringExtra("reason");
					// A missing or empty "reason" counts as success. Any other value is passed on
					// as the error message.
					if (TextUtils.isEmpty(reason)){
						QQShareActivity.callback.onSuccess();
					} else {
						QQShareActivity.callback.onError2(reason);
					}
				}
				// The screen closes on a result broadcast even when no callback is set.
				QQShareActivity.this.finish();
				return;
			}
		}
	}

	/**
	 * Receives the outcome of one share. The WeChat path calls only onSuccess and onError2, while
	 * the QQ paths can call all three methods.
	 */
	public interface ShareCallback {
		void onSuccess();

		void onError2(String errorMsg);

		void onCancel2();
	}
}
