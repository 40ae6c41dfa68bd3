/*
 * Named share target ordered by ascending priority. compareTo casts its argument, so comparing
 * against anything other than a SharePlatform throws ClassCastException.
 */
package com.obvetro.scanner.model;

public final class SharePlatform implements Comparable {
	public String name = "";
	public int platformId = 0;
	public int priority = 0;

	@Override
	public final int compareTo(Object another) {
		int p = ((SharePlatform) another).priority;
		if (priority < p) {
			return -1;
		}
		if (priority > p) {
			return 1;
		}
		return 0;
	}

	@Override
	public final String toString() {
		return "SharePlatform [name=" + name + ", priority=" + priority + "]";
	}
}
