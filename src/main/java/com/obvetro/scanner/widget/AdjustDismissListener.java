/*
 * Click handler that only dismisses the given popup window; unlike AdjustConfirmListener it calls
 * no callback, so values already reported through onAdjust never reach onConfirm.
 */
package com.obvetro.scanner.widget;

import android.view.View;
import android.widget.PopupWindow;

public final class AdjustDismissListener implements View.OnClickListener {

    final PopupWindow popupWindow;
    final AdjustPopup adjustPopup;

    public AdjustDismissListener(AdjustPopup adjustPopup, PopupWindow popupWindow) {
        this.adjustPopup = adjustPopup;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
    }
}
