package com.obvetro.scanner.model;

import java.io.Serializable;

/**
 * One page filter. type and index hold the same number, 0..4: the list position in the filter
 * strip, the native filterByIndex index and the DB column "filter". 0 leaves the page as shot,
 * 1 is the A4 document default and 2 the default for other shapes.
 */
public final class Filter implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String[] NAMES = {"原图", "增强", "增亮", "黑白", "灰度"};

	public final int type;
	/** Same number as type, under the name the image code uses. */
	public final int index;
	public final String name;

	public Filter(int type) {
		this.type = type;
		this.index = type;
		this.name = type >= 0 && type < NAMES.length ? NAMES[type] : "";
	}
}
