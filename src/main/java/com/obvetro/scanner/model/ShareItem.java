package com.obvetro.scanner.model;

import android.graphics.drawable.Drawable;

/**
 * One target of the share sheet: label, icon and the app component to send to. An empty
 * packageName marks the app's own "save to Downloads" entry.
 */
public final class ShareItem {
	public String label;
	public Drawable icon;
	public String packageName;
	public String className;

	public final void set(String label, Drawable icon, String packageName, String className) {
		this.label = label;
		this.icon = icon;
		this.packageName = packageName;
		this.className = className;
	}
}
