package com.obvetro.scanner.model;

import java.util.ArrayList;

/**
 * A gallery folder: its path (or the "all photos" title) and its pictures, newest first.
 */
public final class AlbumDir {
	public String path;
	public ArrayList<ImageItem> images;
}
