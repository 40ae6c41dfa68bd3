package com.obvetro.scanner.model;

import com.obvetro.scanner.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One image adjustment of a page. type 0..5 is also the position in the adjust strip and the
 * FilterFactory filter: 0 brightness, 1 contrast, 2 saturation, 3 sharpness, 4 exposure, 5 haze.
 * value runs 0..100 and 50 leaves the image unchanged.
 */
public final class Adjust implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String[] NAMES = {"亮度", "对比度", "饱和度", "锐化", "曝光", "去雾"};
	private static final int[] ICONS = {R.drawable.handle_adjust, R.drawable.oldrestore_contrast,
			R.drawable.oldrestore_color, R.drawable.oldrestore_clarify, R.drawable.oldrestore_color_enhance,
			R.drawable.oldrestore_quwu};

	public int type;
	public float value = 50;
	public int iconRes;
	public String name;

	/**
	 * Sets type and value, and the strip label and icon that go with the type.
	 */
	public final void setValue(int type, float value) {
		this.type = type;
		this.value = value;
		if (type >= 0 && type < NAMES.length) {
			this.name = NAMES[type];
			this.iconRes = ICONS[type];
		}
	}

	/**
	 * [{"type":t,"value":v}, ...] in list order. Returns null for a null or empty list or on an
	 * error.
	 */
	public static JSONArray toJsonArray(List<Adjust> adjusts) {
		if (adjusts == null || adjusts.size() <= 0) {
			return null;
		}
		try {
			JSONArray array = new JSONArray();
			for (int i = 0; i < adjusts.size(); i++) {
				Adjust adjust = adjusts.get(i);
				JSONObject object = new JSONObject();
				object.put("type", adjust.type);
				object.put("value", (double) adjust.value);
				array.put(object);
			}
			return array;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads back what toJsonArray wrote (the DB column "adjusts"). An empty or unreadable text gives
	 * null.
	 */
	public static List<Adjust> fromJsonArray(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json);
			List<Adjust> adjusts = new ArrayList<Adjust>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				if (object == null) {
					continue;
				}
				Adjust adjust = new Adjust();
				adjust.setValue(object.optInt("type"), (float) object.optDouble("value", 50));
				adjusts.add(adjust);
			}
			return adjusts;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
