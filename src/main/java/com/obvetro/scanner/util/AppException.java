/*
 * Checked exception for app errors, carrying a message and optionally its cause.
 */
package com.obvetro.scanner.util;

public final class AppException extends Exception {

	public AppException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppException(String detailMessage) {
		super(detailMessage);
	}

}
