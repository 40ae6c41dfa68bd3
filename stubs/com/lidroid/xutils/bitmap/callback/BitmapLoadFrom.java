/*
 * Stand-in for com.lidroid.xutils.bitmap.callback.BitmapLoadFrom (xUtils 2, not on Maven
 * Central), part of the small BitmapUtils replacement.
 */
package com.lidroid.xutils.bitmap.callback;

/**
 * Where a displayed bitmap came from.
 */
public enum BitmapLoadFrom {
    /** Read from the disk cache. */
    DISK_CACHE,
    /** Downloaded from its URL (and then stored in the disk cache). */
    URI
}
