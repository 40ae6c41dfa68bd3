/*
 * Reads a string field as empty text when it is absent or JSON null, holding TextUtil.SYN_JSON
 * while it does.
 */
package com.obvetro.scanner.util;

import org.json.JSONObject;

public final class JsonHelper {

	public static String getStringOrEmpty(JSONObject object, String key) {
		synchronized (TextUtil.SYN_JSON) {
			return object.isNull(key) ? "" : object.optString(key);
		}
	}

}
