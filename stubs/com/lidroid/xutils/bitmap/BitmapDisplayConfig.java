/*
 * Stand-in for com.lidroid.xutils.bitmap.BitmapDisplayConfig (xUtils 2, not on Maven Central),
 * part of the small BitmapUtils replacement.
 */
package com.lidroid.xutils.bitmap;

/**
 * The display options a bitmap was loaded with. The replacement BitmapUtils has no options (it
 * always shows the original size), so this carries no settings.
 */
public class BitmapDisplayConfig {
}
