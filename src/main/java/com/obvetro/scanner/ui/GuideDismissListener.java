/*
 * Hides CameraActivity's guide view when it is clicked.
 */
package com.obvetro.scanner.ui;

import android.view.View;

final class GuideDismissListener
        implements View.OnClickListener {

    final CameraActivity activity;

    GuideDismissListener(CameraActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.guideView.setVisibility(View.GONE);
    }
}
