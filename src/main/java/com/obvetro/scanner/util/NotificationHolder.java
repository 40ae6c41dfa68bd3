/*
 * Holds one app-wide NotificationManager in a static field, null until assigned.
 */
package com.obvetro.scanner.util;

import android.app.NotificationManager;

public final class NotificationHolder {

	public static NotificationManager notificationManager = null;

}
