/*
 * Plain mutable holder for a count, a timestamp and a status.
 */
package com.obvetro.scanner.model;

public final class Counter {
	public Integer count = 0;
	public Long timestamp;
	public Integer status = 0;
}
