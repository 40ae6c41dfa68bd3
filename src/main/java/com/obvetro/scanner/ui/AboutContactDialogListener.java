/*
 * Handles a choice from the contact chooser built by AboutItemClickListener. The four contact
 * strings are fixed at construction, and the selected item, a string resource ID, picks one of
 * them. Each branch opens the matching app or an email, copies the contact value to the clipboard
 * and confirms with a toast. The steps match the single-channel path in AboutItemClickListener.
 */
package com.obvetro.scanner.ui;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.widget.MiddleMenuDialog;
import com.obvetro.scanner.widget.ToastUtils;

import java.util.ArrayList;

final class AboutContactDialogListener implements MiddleMenuDialog.MiddleMenuListener {
    /**
     * Any of these strings may be empty; only channels with a non-empty value were offered in the
     * chooser.
     */
    final String qqunString;
    final AboutActivity activity;
    final String qqString;
    final String emailString;
    final String wechatString;

    AboutContactDialogListener(AboutActivity activity, String qqString, String qqunString, String emailString, String wechatString) {
        this.activity = activity;
        this.qqString = qqString;
        this.qqunString = qqunString;
        this.emailString = emailString;
        this.wechatString = wechatString;
    }

    @Override
    public final void onItemSelected(int item) {
        // Item IDs are the same string resources the chooser was given, so unknown IDs fall
        // through and do nothing.
        switch (item) {
            case R.string.middlemenu_qq: {
                AppUtils2.launchApp(activity, "com.tencent.mobileqq", "QQ");
                // The value is copied even if the app launch does not succeed, so the user can
                // paste it elsewhere.
                CompatUtil.copyToClipboard(activity, qqString);
                ToastUtils.showToast(activity.getString(R.string.customtoast_copied_user_service_qq));
                break;
            }
            case R.string.middlemenu_wechat: {
                AppUtils2.launchApp(activity, "com.tencent.mm", activity.getString(R.string.middlemenu_wechat));
                CompatUtil.copyToClipboard(activity, wechatString);
                ToastUtils.showToast(activity.getString(R.string.customtoast_copied_user_service_wechat));
                break;
            }
            case R.string.middlemenu_email: {
                String[] recipients = {emailString};
                // The account is used only to tag the subject; with no account the subject is
                // plain.
                UserProfile loadAccount = CloudApi.getInstance().loadAccount(new ArrayList(), false);
                String mailSubject;
                if (loadAccount != null) {
                    // For example, with userId 42 the subject ends in [42].
                    mailSubject = "问题反馈[" + loadAccount.userId + "]";
                } else {
                    mailSubject = "问题反馈";
                }
                AppUtils2.sendEmail(activity, null, "", mailSubject, recipients);
                CompatUtil.copyToClipboard(activity, emailString);
                ToastUtils.showToast(activity.getString(R.string.customtoast_copied_user_service_email));
                break;
            }
            case R.string.middlemenu_qqun: {
                AppUtils2.launchApp(activity, "com.tencent.mobileqq", "QQ");
                CompatUtil.copyToClipboard(activity, qqunString);
                ToastUtils.showToast(activity.getString(R.string.customtoast_copied_user_service_qqqun));
                break;
            }
        }
    }
}
