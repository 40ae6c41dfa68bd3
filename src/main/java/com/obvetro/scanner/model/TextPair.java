/*
 * A serializable key/value string pair, set together through setKeyValue.
 */
package com.obvetro.scanner.model;

import java.io.Serializable;

public final class TextPair implements Serializable {
	public String key;
	public String value;

	public final void setKeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
