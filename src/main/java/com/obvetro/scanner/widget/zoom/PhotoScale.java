package com.obvetro.scanner.widget.zoom;

/**
 * How PhotoView fits its image before the user zooms.
 */
public final class PhotoScale {

    private PhotoScale() {
    }

    public enum ScaleMode {
        /** As wide as the view, from the top; a taller image is scrolled by dragging when zoomable. */
        FIT_WIDTH,
        /** Centred, scaled down to fit inside the view if larger, never scaled up. */
        CENTER_INSIDE
    }
}
