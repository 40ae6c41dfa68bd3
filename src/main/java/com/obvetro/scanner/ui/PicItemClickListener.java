/*
 * Opens HandleActivity for the clicked picture in CameraActivity's list. It passes the origin
 * class name, the record id and the activity's dirId. The popup is dismissed on every click, even
 * when the view has no adapter position.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.view.View;

final class PicItemClickListener
        implements View.OnClickListener {

    final CameraActivity.PicAdapter adapter;

    PicItemClickListener(CameraActivity.PicAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        int position = adapter.activity.picRecycler.getChildAdapterPosition(v);
        if (position >= 0) {
            Intent intent = new Intent(adapter.activity, HandleActivity.class);
            intent.putExtra("origin", CameraActivity.class.getName());
            intent.putExtra("id", adapter.activity.picList.get(position).id);
            intent.putExtra("dirId", adapter.activity.dirId);
            adapter.activity.startActivity(intent);
        }
        if (adapter.activity.popup != null && adapter.activity.popup.isShowing()) {
            adapter.activity.popup.dismiss();
        }
    }
}
