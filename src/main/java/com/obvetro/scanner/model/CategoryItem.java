package com.obvetro.scanner.model;

/**
 * An entry of the camera's type grids (cards, receipts, objects): a label and an icon.
 */
public interface CategoryItem {

	String getName();

	int getIconRes();

	/** Same as getName. */
	String getDisplayName();
}
