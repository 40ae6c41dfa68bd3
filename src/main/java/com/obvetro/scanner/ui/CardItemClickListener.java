/*
 * Handles a click on a card type in CameraActivity's card list. It moves the selected state from
 * the row at selectedIndex to the clicked row. When the new row's holder is found, it also sets
 * the activity's selectedType, hides the card list and shows the chosen type's display name.
 */
package com.obvetro.scanner.ui;

import android.view.View;

final class CardItemClickListener
        implements View.OnClickListener {

    final CameraActivity.CardAdapter adapter;

    CardItemClickListener(CameraActivity.CardAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        int position = adapter.recyclerView.getChildAdapterPosition(v);
        // -1 means the view has no adapter position, so the click is ignored.
        if (position >= 0) {
            CameraActivity.CardAdapter.CardViewHolder vh = (CameraActivity.CardAdapter.CardViewHolder)
                    adapter.recyclerView.findViewHolderForAdapterPosition(adapter.selectedIndex);
            if (vh != null) {
                vh.itemView.setSelected(false);
            }
            // selectedIndex changes even when the new holder is not found; the activity fields
            // below change only when it is.
            adapter.selectedIndex = position;
            vh = (CameraActivity.CardAdapter.CardViewHolder)
                    adapter.recyclerView.findViewHolderForAdapterPosition(adapter.selectedIndex);
            if (vh != null) {
                vh.itemView.setSelected(true);
                adapter.activity.selectedType = adapter.items.get(position);
                adapter.activity.cardLayout.setVisibility(View.GONE);
                adapter.activity.selectTypeText.setText(adapter.activity.selectedType.getDisplayName());
                adapter.activity.selectTypeLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
