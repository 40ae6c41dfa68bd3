/*
 * Holds one OCR result for a file: its language code, recognised text blocks, and a text span with
 * its positions. It also provides two comparators for sorting lists of results. Callers construct
 * it with a language code and a file URL. They then fill the type, text and positions through set,
 * and assign sortKey before sorting by text. byPosition reads the first entry of positions and the
 * text length, while byText reads only sortKey.
 */
package com.obvetro.scanner.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class OcrResult implements Serializable {
	public String fileUrl;
	/**
	 * Defaults to MODE_1 until set replaces it.
	 */
	public int type = Adjustment.MODE_1;
	public String languageCode;

	public List<TextBlock> blocks;
	public String source;
	public StringBuffer text;
	public List<Integer> positions;
	public String sortKey;

	/**
	 * blocks starts as an empty list, while text, positions and sortKey stay null until assigned.
	 */
	public OcrResult(String languageCode, String fileUrl) {
		this.languageCode = languageCode;
		this.fileUrl = fileUrl;
		blocks = new ArrayList<TextBlock>();
	}

	public static final class Adjustment {
		public static final int MODE_1 = 1;
		public static final int MODE_2 = 2;
		public static final int MODE_3 = 3;
		public static final int MODE_4 = 4;

		private static final int[] modeValues = new int[] { MODE_1, MODE_2, MODE_3, MODE_4 };

		protected Adjustment() {
		}
	}

	public final void set(int type, StringBuffer text, List<Integer> positions) {
		this.type = type;
		this.text = text;
		this.positions = positions;
	}

	/**
	 * 按第一个位置排序，位置相同时文字较长的在前
	 */
	public static Comparator<OcrResult> byPosition = new Comparator<OcrResult>() {
		@Override
		public int compare(OcrResult lhs, OcrResult rhs) {
			return comparePosition(lhs, rhs);
		}

		private int comparePosition(OcrResult lhs, OcrResult rhs) {
			int result = 0;
			// A null or empty positions list, or a null text on a tie, throws here. The exception
			// is printed and the pair counts as equal (0). For example, first positions 12 and 7
			// give 5, so lhs sorts after rhs.
			try {
				int value = lhs.positions.get(0) - rhs.positions.get(0);
				if (value > 0) {
					result = 1;
				} else if (value < 0) {
					result = -1;
				} else {
					if (rhs.text.length() - lhs.text.length() > 0) {
						result = 1;
					} else if (rhs.text.length() - lhs.text.length() < 0) {
						result = -1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	};

	/**
	 * 按sortKey排序
	 */
	public static Comparator<OcrResult> byText = new Comparator<OcrResult>() {
		@Override
		public int compare(OcrResult lhs, OcrResult rhs) {
			return compareText(lhs, rhs);
		}

		private int compareText(OcrResult lhs, OcrResult rhs) {
			int result = 0;
			// A null sortKey on either side throws, and the pair is then treated as equal after
			// the stack trace is printed.
			try {
				if (lhs.sortKey.compareTo(rhs.sortKey) > 0) {
					result = 1;
				} else if (lhs.sortKey.compareTo(rhs.sortKey) < 0) {
					result = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	};
}
