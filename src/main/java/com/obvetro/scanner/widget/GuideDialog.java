/*
 * Shows a guide dialog for one scene index. Its action element and close text come from a helper
 * class of the same name in the util package. The constructor sizes the window and lets the helper
 * bind into ll_parent and show the guide for the index. It then wires both elements to notify the
 * public GuideListener and dismiss. SceneType holds the index constants.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.DeviceUtils;

public final class GuideDialog {

    private Dialog dialog;

    public GuideListener listener;

    public GuideDialog(Context context, int index) {
        dialog = new Dialog(context, R.style.MyDialog);
        // Unlike the menu dialogs, an outside tap or the back key closes this one, and that path
        // calls neither listener method.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_guide);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is the screen width less 40dp, and the same value is passed to the helper's
        // bind along with ll_parent.
        lp.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        LinearLayout parent = window.findViewById(R.id.ll_parent);
        com.obvetro.scanner.util.GuideDialog guide = new com.obvetro.scanner.util.GuideDialog();
        TextView tvClose = guide.bind(parent, lp.width);
        // showGuide returns the clickable element for this index; a tap on it reports onAction and
        // then closes the dialog.
        guide.showGuide(index).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction();
                }
                dismiss();
            }
        });
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
                dismiss();
            }
        });
    }

    public void show() {
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Several names share a value: RESTORE and OLD_RESTORE are both 5, and GIF and OLD_RESTORE_GIF
     * are both 8. Code that receives an index cannot tell such aliases apart, and a switch may use
     * only one name per value.
     */
    public static final class SceneType {
        public static final int OPTION_1 = 1;
        public static final int OPTION_2 = 2;
        public static final int OPTION_3 = 3;
        public static final int OPTION_4 = 4;
        public static final int OPTION_5 = 5;
        public static final int OPTION_6 = 6;
        public static final int OPTION_7 = 7;
        public static final int OPTION_8 = 8;
        public static final int OCR = OPTION_1;
        public static final int SINGLE_SHOT = OPTION_2;
        public static final int SERIAL_SHOT = OPTION_3;
        public static final int EXCEL = OPTION_4;
        public static final int OLD_RESTORE = OPTION_5;
        public static final int OLD_RESTORE_TWO = OPTION_6;
        public static final int OLD_RESTORE_REMIND = OPTION_7;
        public static final int GIF = OPTION_8;
        public static final int RESTORE = OLD_RESTORE;
        public static final int OLD_RESTORE_DETAIL = OLD_RESTORE_TWO;
        public static final int OLD_RESTORE_SCRATCH = OLD_RESTORE_REMIND;
        public static final int OLD_RESTORE_GIF = GIF;

        private static final int[] values = new int[]{OPTION_1, OPTION_2, OPTION_3, OPTION_4,
                OPTION_5, OPTION_6, OPTION_7, OPTION_8};

        /**
         * Only code in this package or a subclass can create an instance; the class is used for
         * its constants.
         */
        protected SceneType() {
        }
    }

    public interface GuideListener {
        void onAction();

        void onClose();
    }
}
