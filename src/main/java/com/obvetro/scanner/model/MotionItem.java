package com.obvetro.scanner.model;

import com.obvetro.scanner.util.DeviceUtils;

/**
 * One photo-to-video motion from the PHOTO_MOTION_TYPE parameter: preview GIF, motion type and
 * its title in three languages.
 */
public final class MotionItem {
	public String gifUrl;
	public int type;
	public String zhCnTitle;
	public String zhHantTitle;
	public String enTitle;

	/**
	 * The title for the current locale: Taiwan gets zh_Hant, other Chinese zh_CN, the rest en.
	 * May be null when the parameter had no title.
	 */
	public final String getTitle() {
		if (DeviceUtils.isTaiwanLocale()) {
			return zhHantTitle;
		}
		if (DeviceUtils.isChineseLanguage()) {
			return zhCnTitle;
		}
		return enTitle;
	}
}
