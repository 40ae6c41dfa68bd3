package com.obvetro.scanner.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One row of the image-recognition result list. ITEM rows come from the array scenes (general,
 * animal, plant, logo, ingredient, dish): name, similarity 0..1, description and a detail link.
 * INFO rows come from the object scenes (red_wine, currency, landmark): a label in title and its
 * value in subtitle.
 */
public final class RecognitionResult {

	public enum ResultKind {
		INFO, ITEM
	}

	/** Keys of the object scenes and their labels, in display order. */
	private static final String[][] INFO_KEYS = {
			{"wineNameCn", "名称"}, {"wineNameEn", "英文名"}, {"countryCn", "国家"}, {"regionCn", "产区"},
			{"subRegionCn", "子产区"}, {"wineryCn", "酒庄"}, {"classifyByColor", "类型"},
			{"classifyBySugar", "糖分"}, {"color", "色泽"}, {"grapeCn", "葡萄品种"},
			{"tasteTemperature", "品尝温度"}, {"description", "描述"},
			{"currencyName", "货币名称"}, {"currencyCode", "货币代码"}, {"currencyDenomination", "面值"},
			{"year", "年份"},
			{"landmark", "地标"}};

	public ResultKind kind = ResultKind.ITEM;
	public String title;
	public String subtitle;
	public String name;
	public String description;
	public String detailUrl;
	public double similarity;

	/**
	 * Fills an ITEM row from one element of result.&lt;scene&gt;.result. The name is "name" or, for
	 * the general scene, "keyword"; the similarity is "score" or "probability". The description is
	 * baike_info.description, else the general scene's category "root".
	 */
	public final void parseFrom(JSONObject item) {
		kind = ResultKind.ITEM;
		if (item == null) {
			return;
		}
		name = item.optString("name");
		if (name.length() == 0) {
			name = item.optString("keyword");
		}
		similarity = item.has("score") ? item.optDouble("score", 0) : item.optDouble("probability", 0);
		JSONObject baike = item.optJSONObject("baike_info");
		if (baike != null) {
			description = baike.optString("description");
			detailUrl = baike.optString("baike_url");
		}
		if (description == null || description.length() == 0) {
			description = item.optString("root");
		}
	}

	/**
	 * One INFO row per known non-empty key of an object scene's result (wine, currency or
	 * landmark). Never null.
	 */
	public static List<RecognitionResult> parseList(JSONObject result) {
		List<RecognitionResult> list = new ArrayList<RecognitionResult>();
		if (result == null) {
			return list;
		}
		for (int i = 0; i < INFO_KEYS.length; i++) {
			String value = result.optString(INFO_KEYS[i][0]);
			if (value.length() == 0) {
				continue;
			}
			RecognitionResult row = new RecognitionResult();
			row.kind = ResultKind.INFO;
			row.title = INFO_KEYS[i][1];
			row.subtitle = value;
			list.add(row);
		}
		return list;
	}
}
