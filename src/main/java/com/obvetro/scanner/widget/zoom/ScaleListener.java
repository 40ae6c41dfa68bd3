/*
 * Callback that receives a scale factor and the pivot point it applies around.
 */
package com.obvetro.scanner.widget.zoom;

interface ScaleListener {
    void onScale(float scaleFactor, float pivotX, float pivotY);
}
