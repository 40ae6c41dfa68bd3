/*
 * Describes one scanned page: file paths, server sync fields, and the edits applied to it (corner
 * points, filter, adjustments, signatures, crop). toHandleProcessJson serialises the edit state
 * into one JSON string. setHandlePath stores that string in handleProcess, and
 * isHandleProcessCurrent rebuilds it and compares, so any later edit marks the rendered image as
 * stale. hasEdits and isHandleProcessCurrent together drive isProcessing, and loadBitmap uses the
 * same check to choose between handlePath, cropPath and originPath. OCR text and language share
 * ocrContent as a small JSON object, and saveSigns also writes the signatures to a text file.
 */
package com.obvetro.scanner.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanProcess implements Serializable {
	public int id = -1;
	public long createTime;
	public long updateTime;
	public long serverId = -1;
	public long serverLastUpdateTime;
	public int pushed;
	public int directory;
	public String fileUrl;
	public long fileSize;
	public String name;
	public String ocrContent;
	public String parentId;
	public String originPath;
	public String handlePath;
	public float handleScale;
	public String handleProcess;
	/**
	 * Expected to hold four [x, y] pairs. Any other length is ignored by getPoints, pointsToJson
	 * and toHandleProcessJson.
	 */
	public double[][] points;
	public Filter filter;
	public List<Adjust> adjusts;
	public double[] position;
	public float rotate;
	public List<Sign> signs;
	public String signFile;
	public String lastFileUrl;
	public boolean dirty = false;
	public int operationType;
	public int syncState;

	public String sourceUrl;
	public String shareUrl;
	public String thumbnailUrl;
	public long lastModified;
	public boolean checked;

	public String md5;
	public String uploadTag;
	public String cloudPath;
	public String thumbnailPath;
	public String tag;
	public String extension;

	public String remark;
	public String cropPath;
	public float cropAngle;

	public ScanProcess() {
	}

	/**
	 * Stores the numeric parent id in String form, so 7 becomes "7".
	 */
	public ScanProcess(int parentId) {
		this.parentId = String.valueOf(parentId);
	}

	/* handlePath */

	public final void setHandlePath(String path,boolean isHandleImage,float scale) {
		this.handlePath = path;
		this.handleScale = scale;

		// For an already processed image only the path and scale change, and handleProcess keeps
		// its earlier value.
		if (isHandleImage) {
			return;
		}

		try {
			// handleProcess is refreshed only when DrawableUtil.resolveImagePath gives a non-empty
			// result. An exception is printed and leaves handleProcess unchanged.
			if (!TextUtils.isEmpty(DrawableUtil.resolveImagePath(path))) {
				handleProcess = toHandleProcessJson();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds {"point":[x0,y0,…,x3,y3],"filter":type,"adjust":[…],"sign":[…]} from the current edit
	 * fields, adding a key only when its field is set. For example, points alone give {"point":[8
	 * numbers]}. It returns an empty string when no key was added or on error, so the result is
	 * never null.
	 */
	private String toHandleProcessJson() {
		String data = "";
		try {
			JSONObject jsonObject = new JSONObject();

			if (points != null && points.length == 4) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < points.length; i++) {
					array.put(points[i][0]);
					array.put(points[i][1]);
				}
				jsonObject.put("point", array);
			}
			if (filter != null) {
				jsonObject.put("filter", filter.type);
			}
			if (adjusts != null) {
				JSONArray array = Adjust.toJsonArray(adjusts);
				if (array != null && array.length() > 0) {
					jsonObject.put("adjust", array);
				}
			}
			// Sign.signsToJson returns an empty array when every sign is skipped for a bad pos,
			// and that empty array is still stored under "sign".
			if (signs != null) {
				JSONArray array = Sign.signsToJson(signs);
				if (array != null) {
					jsonObject.put("sign", array);
				}
			}

			if (jsonObject.has("point") || jsonObject.has("filter") || jsonObject.has("adjust") || jsonObject.has("sign")) {
				data = jsonObject.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * handleProcess长度不小于1000时返回: { "1" : 原handleProcess }
	 */
	public final String getHandleProcess() {
		// A null handleProcess, or a long one that is not valid JSON, lands in the catch and gives
		// null.
		try {
			if (handleProcess.length() >= 1000) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("1", new JSONObject(handleProcess));
				return jsonObject.toString();
			}
			return handleProcess;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final boolean isHandleProcessCurrent() {
		// The JSON is rebuilt and compared only when handlePath is set and resolves. Any edit made
		// since setHandlePath recorded handleProcess makes the two strings differ.
		if (!TextUtils.isEmpty(handlePath) && !TextUtils.isEmpty(DrawableUtil.resolveImagePath(handlePath))) {
			String p = toHandleProcessJson();
			AppLogger.logMessage("scanner", name + ",targetHandleProcess:" + p + ",handleProcess:" + handleProcess);
			return p.equals(handleProcess);
		}
		return false;
	}

	/**
	 * Counts as edited when any of these hold: four corner points, any adjustment whose value is
	 * not 50, at least one sign, or a filter with non-zero type. For example, adjustments 50 and
	 * 50 alone give false, while 50 and 60 give true.
	 */
	public final boolean hasEdits() {
		final boolean hasPoints = (getPoints() != null);

		boolean hasAdjusts = (adjusts != null && adjusts.size() > 0);
		if (hasAdjusts) {
			boolean allAdjustZero = true;
			for (int i = 0; i < adjusts.size(); i++) {
				if (adjusts.get(i).value != 50) {
					allAdjustZero = false;
					break;
				}
			}
			hasAdjusts = allAdjustZero ? false : true;
		}

		final boolean hasSigns = (signs != null && signs.size() > 0);

		final boolean hasFilter = (filter != null && filter.type != 0);

		if (!hasPoints && !hasAdjusts && !hasSigns && !hasFilter) {
			return false;
		}
		return true;
	}

	/**
	 * True while the page has edits whose image at handlePath is not rendered yet; the camera strip
	 * shows a spinner for it.
	 */
	public final boolean isProcessing() {
		// Because && short-circuits, the logging comparison in isHandleProcessCurrent runs only
		// for pages that have edits.
		return hasEdits() && !isHandleProcessCurrent();
	}

	public final void setCrop(String cropPath,float cropAngle) {
		this.cropPath = cropPath;
		this.cropAngle = cropAngle;
	}

	/**
	 * Returns points only when it holds exactly four entries, otherwise null. hasEdits relies on
	 * this.
	 */
	public final double[][] getPoints() {
		if (points == null || points.length != 4) {
			return null;
		}
		return points;
	}

	/**
	 * Produces [{"x":..,"y":..}, …] with four objects, a different shape from the flat "point"
	 * array in toHandleProcessJson. Returns null when points is not four long or on a JSON error.
	 */
	public final String pointsToJson() {
		try {
			if (points != null && points.length == 4) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < points.length; i++) {
					double[] p = points[i];
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("x", p[0]);
					jsonObject.put("y", p[1]);
					array.put(jsonObject);
				}
				return array.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/* ocr */

	public final String getOcrText() {
		// Falls back to the raw ocrContent when parsing fails. For JSON without an "ocr" key,
		// optString gives an empty string.
		String ocr = ocrContent;
		try {
			JSONObject jsonObject = new JSONObject(ocrContent);
			ocr = jsonObject.optString("ocr");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ocr;
	}

	public final String getOcrLanguage() {
		// Empty when ocrContent cannot be parsed or has no "lan" key.
		String lan = "";
		try {
			JSONObject jsonObject = new JSONObject(ocrContent);
			lan = jsonObject.optString("lan");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lan;
	}

	/**
	 * Accepts either a JSON object with ocr and lan, or plain text. Plain text is stored as the
	 * ocr value with an empty language.
	 */
	public final void setOcrJson(String jsonData) {
		String ocr = jsonData;
		String lan = "";
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			ocr = jsonObject.optString("ocr");
			lan = jsonObject.optString("lan");
		} catch (Exception e) {
			e.printStackTrace();
		}
		setOcr(ocr, lan);
	}

	/**
	 * Rewrites ocrContent as {"ocr":…,"lan":…}, the shape that getOcrText and getOcrLanguage read.
	 */
	public final void setOcr(String ocr, String lan) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ocr", ocr);
			jsonObject.put("lan", lan);
			ocrContent = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* signs */

	public final void saveSigns() {
		try {
			// With no signs, signFile is cleared and nothing is written.
			if (signs == null || signs.size() <= 0) {
				signFile = "";
				return;
			}
			JSONArray array = new JSONArray();
			for (int i = 0; i < signs.size(); i++) {
				Sign sign = signs.get(i);
				double[] pos = sign.pos;
				if (pos == null || pos.length != 4) {
					continue;
				}
				JSONObject jsonObject = new JSONObject();
				// Here pos is stored as one comma-joined string, such as 0.1,0.2,0.5,0.6, unlike
				// the numeric array that Sign.signsToJson emits.
				jsonObject.put("pos", pos[0] + "," + pos[1] + "," + pos[2] + "," + pos[3]);
				jsonObject.put("rotate", sign.rotate);
				jsonObject.put("path", sign.path);
				array.put(jsonObject);
			}

			File file;
			// The first save creates a file in the .sign directory, named after the current
			// millisecond time. Later saves overwrite that same file.
			if (TextUtils.isEmpty(signFile)) {
				file = new File(FileUtil.getDir(".sign"), System.currentTimeMillis() + ".txt");
				signFile = file.getAbsolutePath();
			} else {
				file = new File(signFile);
			}
			FileUtil.writeText(array.toString(), file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes handlePath only while its edits are current. A non-empty cropPath is decoded next
	 * and replaces any bitmap already loaded. originPath is used only if nothing decoded before
	 * it.
	 */
	public final Bitmap loadBitmap(int maxWidth, int maxHeight) {
		Bitmap bitmap = null;

		if (!TextUtils.isEmpty(handlePath) && isHandleProcessCurrent()) {
			bitmap = DrawableUtil.decodeBitmap(handlePath, maxWidth, maxHeight);
		}

		if (!TextUtils.isEmpty(cropPath)) {
			bitmap = DrawableUtil.decodeBitmap(cropPath, maxWidth, maxHeight);
		}

		if (bitmap == null && !TextUtils.isEmpty(originPath)) {
			bitmap = DrawableUtil.decodeBitmap(originPath, maxWidth, maxHeight);
		}

		return bitmap;
	}

	@Override
	public final String toString() {
		return "ScanProcess{" + "id=" + id + ", createTime=" + createTime + ", updateTime=" + updateTime + ", serverId=" + serverId + ", serverLastUpdateTime=" + serverLastUpdateTime + ", pushed=" + pushed + ", directory=" + directory
				+ ", file_url='" + fileUrl + '\'' + ", file_size=" + fileSize + ", name='" + name + '\'' + ", ocr_content='" + ocrContent + '\'' + ", parent_id='" + parentId + '\'' + ", originPath='" + originPath + '\'' + ", handlePath='"
				+ handlePath + '\'' + ", points=" + Arrays.deepToString(points) + ", filter=" + filter + ", adjusts=" + adjusts + ", position=" + Arrays.toString(position) + ", rotate=" + rotate + ", signs=" + signs + ", lastFileUrl='" + lastFileUrl
				+ '\'' + ", operationType=" + operationType + '}';
	}
}
