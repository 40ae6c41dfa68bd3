/*
 * Click handler for an AdjustPopup's confirm control: it hands the popup's current selectedItems
 * list to the callback's onConfirm, then dismisses the given window, so the callback runs while
 * the popup is still showing.
 */
package com.obvetro.scanner.widget;

import android.view.View;
import android.widget.PopupWindow;

public final class AdjustConfirmListener implements View.OnClickListener {

    final PopupWindow popupWindow;
    final AdjustPopup.AdjustCallback callback;
    final AdjustPopup adjustPopup;

    public AdjustConfirmListener(AdjustPopup adjustPopup, AdjustPopup.AdjustCallback callback, PopupWindow popupWindow) {
        this.adjustPopup = adjustPopup;
        this.callback = callback;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        callback.onConfirm(adjustPopup.selectedItems);
        popupWindow.dismiss();
    }
}
