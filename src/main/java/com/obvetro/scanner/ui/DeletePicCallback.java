/*
 * Runs when the user confirms the delete warning that PicDeleteClickListener shows. It climbs from
 * the clicked view to its rl_parent row and removes that picture from picList and from the
 * adapter. It marks the record with updateState(id, 1), updates the empty hint and closes the
 * popup once the list is empty. Afterwards it clears KEY_BOL_HINT_HANDLE_OVER, so later deletes
 * skip the dialog.
 */
package com.obvetro.scanner.ui;

import android.view.View;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.widget.WarningDialog;

final class DeletePicCallback
        implements WarningDialog.ButtonCallback {

    final PicDeleteClickListener listener;
    final View clickedView;

    DeletePicCallback(PicDeleteClickListener listener, View clickedView) {
        super();
        this.listener = listener;
        this.clickedView = clickedView;
    }

    @Override
    public final void onConfirm() {
        View parentView = null;
        View view = clickedView;
        // walk up to the enclosing list item
        while (view.getParent() instanceof View) {
            parentView = (View) view.getParent();
            if (parentView.getId() == R.id.rl_parent) {
                break;
            }
            view = parentView;
            // Reset after each step, so parentView stays null if no rl_parent ancestor exists, and
            // then nothing is deleted.
            parentView = null;
        }
        if (parentView != null) {
            CameraActivity activity = listener.adapter.activity;
            int position = activity.picRecycler.getChildAdapterPosition(parentView);
            if (position >= 0) {
                ScanProcess item = activity.picList.get(position);
                // The item is removed from picList before notifyItemRemoved, so the adapter count
                // already matches when RecyclerView asks for it.
                activity.picList.remove(position);
                ScanDatabase db = new ScanDatabase(activity);
                db.open();
                db.updateState(item.id, 1);
                db.close();
                activity.picAdapter.notifyItemRemoved(position);
                activity.emptyHint.setVisibility(activity.picList.size() > 0 ? View.GONE : View.VISIBLE);
                if (activity.picList.size() <= 0 && activity.popup != null && activity.popup.isShowing()) {
                    activity.popup.dismiss();
                }

                // With this flag false, PicDeleteClickListener deletes at once on later clicks
                // instead of asking again.
                AppPrefs.getInstance().putBoolean("KEY_BOL_HINT_HANDLE_OVER", false);
            }
        }
    }

    /**
     * Cancelling leaves the list, the database and the preference unchanged.
     */
    @Override
    public final void onCancel() {
    }

}
