package com.obvetro.scanner.model;

import java.util.List;

/**
 * One cell of a recognised table. rows and cols list every row and column the cell spans
 * (1-based and section-relative in the stored JSON; BDExcelActivity also uses 0-based grid
 * copies). origin is the cell that owns a merged area, or null for a blank filler.
 */
public final class Cell {
	public List<Integer> rows;
	public List<Integer> cols;
	public String text;
	public Cell origin;

	/**
	 * Keeps the given list objects themselves, not copies: callers fill them afterwards.
	 */
	public final void setRange(List<Integer> cols, List<Integer> rows, String text) {
		this.cols = cols;
		this.rows = rows;
		this.text = text;
	}
}
