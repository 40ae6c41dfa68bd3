/*
 * A signature placed on a page: image path, rotation and a four-number position. Its helper turns
 * a list of signatures into the JSON array that ScanProcess uses for its edit record.
 */
package com.obvetro.scanner.model;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Sign implements Serializable {
	public float rotate;
	public double[] pos;
	public String path;

	/**
	 * Returns null for a null or empty list. Otherwise it builds one object per sign with
	 * signPath, signRotate and signPos, skipping signs whose pos is not four numbers, so the array
	 * can be empty.
	 */
	public static JSONArray signsToJson(List<Sign> signs) {
		try {
			JSONArray signArray = new JSONArray();
			if (signs != null && signs.size() > 0) {
				for (int i = 0; i < signs.size(); i++) {
					Sign sign = signs.get(i);
					double[] pos = sign.pos;
					if (pos == null || pos.length != 4) {
						continue;
					}
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("signPath", sign.path);
					jsonObject.put("signRotate", sign.rotate);
					JSONArray posJsonArray = new JSONArray();
					for (int j = 0; j < pos.length; j++) {
						posJsonArray.put(pos[j]);
					}
					jsonObject.put("signPos", posJsonArray);
					signArray.put(jsonObject);
				}
				return signArray;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
