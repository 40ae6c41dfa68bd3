/*
 * Deletes a picture from CameraActivity's picture list when its delete control is clicked. While
 * KEY_BOL_HINT_HANDLE_OVER is true, it only shows a confirmation dialog and hands the deletion to
 * DeletePicCallback. When the flag is false or unset, it deletes at once. It finds the enclosing
 * rl_parent row, removes the item from picList and calls updateState(id, 1). Then it notifies the
 * adapter, toggles the empty hint and closes the popup when no pictures remain.
 */
package com.obvetro.scanner.ui;

import android.view.View;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.widget.WarningDialog;

final class PicDeleteClickListener
        implements View.OnClickListener {

    final CameraActivity.PicAdapter adapter;

    PicDeleteClickListener(CameraActivity.PicAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        if (!AppPrefs.getInstance().getBoolean("KEY_BOL_HINT_HANDLE_OVER")) {
            View parentView = null;
            View view = v;
            // walk up to the enclosing list item
            while (view.getParent() instanceof View) {
                parentView = (View) view.getParent();
                if (parentView.getId() == R.id.rl_parent) {
                    break;
                }
                view = parentView;
                // Reset after each step, so a null parentView after the loop means no rl_parent
                // ancestor was found.
                parentView = null;
            }
            if (parentView != null) {
                int position = adapter.activity.picRecycler.getChildAdapterPosition(parentView);
                // -1 means the row has no adapter position, and nothing is deleted.
                if (position >= 0) {
                    ScanProcess item = adapter.activity.picList.get(position);
                    adapter.activity.picList.remove(position);
                    ScanDatabase db = new ScanDatabase(adapter.activity);
                    db.open();
                    db.updateState(item.id, 1);
                    db.close();
                    adapter.activity.picAdapter.notifyItemRemoved(position);
                    adapter.activity.emptyHint.setVisibility(adapter.activity.picList.size() > 0 ? View.GONE : View.VISIBLE);
                    if (adapter.activity.picList.size() <= 0 && adapter.activity.popup != null && adapter.activity.popup.isShowing()) {
                        adapter.activity.popup.dismiss();
                    }
                }
            }
        } else {
            WarningDialog warningDialog = new WarningDialog(
                    adapter.activity,
                    "",
                    adapter.activity.getString(R.string.warning_remove_this_pic),
                    adapter.activity.getString(R.string.warning_ok),
                    adapter.activity.getString(R.string.warning_cancel));
            warningDialog.show();
            // The clicked view is handed to the callback, so the row is looked up again only after
            // the user confirms.
            warningDialog.listener = new DeletePicCallback(this, v);
        }
    }
}
