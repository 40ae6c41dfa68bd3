package com.obvetro.scanner.model;

import java.io.Serializable;

/**
 * One picture of the device gallery, as listed by AlbumActivity and returned in its
 * "selections" extra. Two items are equal when their paths are. Sorting puts the newest
 * (largest modified) first. selectNo is the 1-based pick order, 0 when not picked.
 */
public final class ImageItem implements Serializable, Comparable<ImageItem> {
	private static final long serialVersionUID = 1L;

	public String id;
	public String path;
	public String thumbnailPath;
	public String size;
	public String mimeType;
	public int width;
	public int height;
	public long modified;
	public int selectNo;

	public ImageItem(String id, String path, String thumbnailPath, String size, String mimeType, int width,
			int height, long modified) {
		this.id = id;
		this.path = path;
		this.thumbnailPath = thumbnailPath;
		this.size = size;
		this.mimeType = mimeType;
		this.width = width;
		this.height = height;
		this.modified = modified;
	}

	@Override
	public int compareTo(ImageItem another) {
		if (modified > another.modified) {
			return -1;
		}
		if (modified < another.modified) {
			return 1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ImageItem)) {
			return false;
		}
		String other = ((ImageItem) o).path;
		return path == null ? other == null : path.equals(other);
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}
}
