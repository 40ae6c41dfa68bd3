/*
 * Gathers device and account details for the current user. The constructor fills the device fields
 * from the build, app metadata and DeviceUtils. It also looks up the country code in the local
 * database, using the default locale's country name in English. updateFromJson then overwrites the
 * account fields from a server response and raises AppException when no user id comes back.
 * getValidVipExpireDate returns the stored expiry date only while that date is still in the
 * future.
 */
package com.obvetro.scanner.model;

import android.os.Build;
import android.text.TextUtils;

import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.TextUtil;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfile {
	/**
	 * Default that the constructor replaces with the app's version name.
	 */
	public String appVersion = "1.1.0";

	public String userId;

	private boolean vip;
	private String vipExpireDate;

	public String phoneNumber;

	public int countryCode = -1;

	/**
	 * Default that the constructor replaces with DeviceUtils.getDeviceUniqueId.
	 */
	public String deviceId = "8C5ECAEA-73F5-4D44-8B98-C66B2A5D4A25";

	public String model;

	public String extra;

	public String deviceName;

	public String platform;

	public String channelName;

	public String osVersion;

	public String clientOs;

	public String regChannel;

	public String deviceToken;

	public UserProfile() {
		appVersion = AppUtils.getVersionName();
		ScanDatabase database = new ScanDatabase(MyApplication.getInstance());
		database.open();
		// The lookup runs between open and close and uses the English display name of the country,
		// such as "United States" for a US locale.
		countryCode = database.getCountryCode(Locale.getDefault().getDisplayCountry(Locale.US));
		database.close();
		model = Build.MODEL;
		extra = "";
		deviceName = TextUtil.getLocaleTag();
		deviceId = DeviceUtils.getDeviceUniqueId();
		platform = "ANDROID";
		// The same channel metadata key feeds both channelName and regChannel. updateFromJson
		// later replaces regChannel.
		channelName = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
		osVersion = Build.VERSION.RELEASE;
		clientOs = "ANDROID";
		regChannel = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
		deviceToken = DeviceUtils.getDeviceUniqueId();
	}

	public final void updateFromJson(String body) throws AppException {
		try {
			JSONObject jsonObject = new JSONObject(body);
			// A missing id gives "" here, which the check below turns into an error. A missing
			// countryCode becomes 0.
			userId = jsonObject.optString("id");
			vip = jsonObject.optInt("vip", 0) == 1;
			vipExpireDate = jsonObject.optString("vipExpireDate", "");
			countryCode = jsonObject.optInt("countryCode");
			phoneNumber = jsonObject.optString("phoneNumber", "");
			regChannel = jsonObject.optString("regSubChannel", "");

			// In this case the fields above have already been overwritten before the exception is
			// thrown.
			if (TextUtils.isEmpty(userId)) {
				// The error text is taken from "reason", then from "msg", and finally falls back
				// to the fixed "no userId".
				String errorInfo = TextUtil.optStringOrEmpty(jsonObject, "reason");
				if (TextUtils.isEmpty(errorInfo)) {
					errorInfo = TextUtil.optStringOrEmpty(jsonObject, "msg");
				}
				if (TextUtils.isEmpty(errorInfo)) {
					errorInfo = "no userId";
				}
				throw new AppException(errorInfo);
			}
		} catch (JSONException e) {
			// Malformed JSON is wrapped in an AppException carrying CloudApi's error message.
			CloudApi.getInstance();
			String errorInfo = CloudApi.errorMessage(e, "");
			throw new AppException(errorInfo);
		}
	}

	public final String getValidVipExpireDate() {
		try {
			// Parsed as yyyy-MM-dd with a China date format. A past, empty or unparseable value
			// clears vipExpireDate to an empty string.
			if (DateFormatUtils.getChinaDateFormat("yyyy-MM-dd").parse(vipExpireDate).after(new Date())) {
				return vipExpireDate;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		vipExpireDate = "";
		return vipExpireDate;
	}

}
