package com.obvetro.scanner.widget.cropper.edge;

/**
 * The four sides of the crop window. There is one crop window at a time: each constant holds its
 * side's position, in pixels of the bitmap shown by CropImageView.
 */
public enum Edge {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    /** x for LEFT and RIGHT, y for TOP and BOTTOM. */
    public float coordinate;
}
