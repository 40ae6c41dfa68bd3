/*
 * One recognised text block: its key/value pairs, line count and selection flag.
 */
package com.obvetro.scanner.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class TextBlock implements Serializable {
	public boolean selected;
	public int lineCount;
	public List<TextPair> pairs = new ArrayList<TextPair>();
}
