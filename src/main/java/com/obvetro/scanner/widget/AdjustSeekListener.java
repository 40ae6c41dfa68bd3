/*
 * Seek bar listener for AdjustPopup. Each progress change writes the value onto the adjustment for
 * the selected row, reports the whole selectedItems list through onAdjust, and refreshes that
 * row's value text when its holder is laid out.
 */
package com.obvetro.scanner.widget;

import android.view.View;
import android.widget.SeekBar;

import com.obvetro.scanner.model.Adjust;

public final class AdjustSeekListener implements SeekBar.OnSeekBarChangeListener {

    final AdjustPopup.AdjustCallback callback;
    final AdjustPopup adjustPopup;

    public AdjustSeekListener(AdjustPopup adjustPopup, AdjustPopup.AdjustCallback callback) {
        this.adjustPopup = adjustPopup;
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //如果现在有，那么就用这个
        //找下有没有，
        Adjust adjust = null;
        // The search compares each entry's type with selectedIndex, and the first match wins.
        for (int i = 0; i < adjustPopup.selectedItems.size(); i++) {
            Adjust candidate = adjustPopup.selectedItems.get(i);
            if (adjustPopup.selectedIndex == candidate.type) {
                adjust = candidate;
                break;
            }
        }

        if (adjust == null) {
            // The added object is the same instance held in items, so the value set below also
            // shows when the adapter rebinds that row.
            adjust = adjustPopup.items.get(adjustPopup.selectedIndex);
            adjustPopup.selectedItems.add(adjust);
        }

        adjust.value = progress;
        callback.onAdjust(adjustPopup.selectedItems);

        //更新UI
        AdjustPopup.AdjustAdapter.ItemHolder itemHolder = (AdjustPopup.AdjustAdapter.ItemHolder) adjustPopup.recyclerView.findViewHolderForAdapterPosition(
                adjustPopup.selectedIndex);
        // findViewHolderForAdapterPosition returns null for a row not on screen; only the data
        // changes then.
        if (itemHolder != null) {
            itemHolder.valueView.setText(String.valueOf(progress));
            itemHolder.valueView.setVisibility(View.VISIBLE);
            itemHolder.icon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
