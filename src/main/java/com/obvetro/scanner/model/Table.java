/*
 * Converts one table-recognition form between its JSON shape and three lists of Cell. fromJson
 * reads each section through readCells and readInts, and toJson writes the lists back through
 * writeCells and writeInts. The two directions mirror each other, so a form read and written again
 * keeps its sections, spans and words. The exceptions are that cells come back with origin unset,
 * and a missing row, column or word becomes an empty array or "".
 */
package com.obvetro.scanner.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One form of the table-recognition result:
 * {"header":[cell...], "body":[cell...], "footer":[cell...]} with each cell
 * {"row":[1-based rows], "column":[1-based columns], "word":"text"}. A section missing from the
 * JSON stays null.
 */
public final class Table {
	public List<Cell> headerCells;
	public List<Cell> bodyCells;
	public List<Cell> footerCells;

	/**
	 * Sections are assigned one at a time, so a JSONException in body or footer leaves the
	 * sections before it already replaced and the later ones as they were.
	 */
	public final void fromJson(JSONObject form) throws JSONException {
		headerCells = readCells(form.optJSONArray("header"));
		bodyCells = readCells(form.optJSONArray("body"));
		footerCells = readCells(form.optJSONArray("footer"));
	}

	/**
	 * The form in the fromJson format; null sections are left out.
	 */
	public final JSONObject toJson() throws JSONException {
		JSONObject form = new JSONObject();
		if (headerCells != null) {
			form.put("header", writeCells(headerCells));
		}
		if (bodyCells != null) {
			form.put("body", writeCells(bodyCells));
		}
		if (footerCells != null) {
			form.put("footer", writeCells(footerCells));
		}
		return form;
	}

	private static List<Cell> readCells(JSONArray array) throws JSONException {
		if (array == null) {
			return null;
		}
		List<Cell> cells = new ArrayList<Cell>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			Cell cell = new Cell();
			// Each cell gets fresh lists of its own, and origin is left null by this reader.
			cell.setRange(readInts(object.optJSONArray("column")), readInts(object.optJSONArray("row")),
					object.optString("word"));
			cells.add(cell);
		}
		return cells;
	}

	private static List<Integer> readInts(JSONArray array) throws JSONException {
		List<Integer> list = new ArrayList<Integer>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getInt(i));
			}
		}
		return list;
	}

	private static JSONArray writeCells(List<Cell> cells) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < cells.size(); i++) {
			Cell cell = cells.get(i);
			JSONObject object = new JSONObject();
			object.put("row", writeInts(cell.rows));
			object.put("column", writeInts(cell.cols));
			// A null text is written as "", so every written cell has a word key, matching the ""
			// that optString gives on read.
			object.put("word", cell.text == null ? "" : cell.text);
			array.put(object);
		}
		return array;
	}

	private static JSONArray writeInts(List<Integer> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				array.put(list.get(i).intValue());
			}
		}
		return array;
	}
}
