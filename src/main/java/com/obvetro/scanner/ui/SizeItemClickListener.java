/*
 * Opens IDPhotoActivity for the clicked size entry. It passes the entry's typeId as
 * EXTRA_INT_TYPE, using the position that picRecycler reports for the clicked view.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.view.View;

final class SizeItemClickListener
        implements View.OnClickListener {

    final CameraActivity.SizeAdapter adapter;

    SizeItemClickListener(CameraActivity.SizeAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        int position = adapter.activity.picRecycler.getChildAdapterPosition(v);
        int typeId = adapter.sizes.get(position).typeId;
        Intent intent = new Intent(adapter.activity, IDPhotoActivity.class);
        intent.putExtra("EXTRA_INT_TYPE", typeId);
        adapter.activity.startActivity(intent);
    }
}
