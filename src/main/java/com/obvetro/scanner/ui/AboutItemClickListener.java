/*
 * Acts on a click in the About list by turning the clicked view into its menuItems entry and
 * switching on that string resource ID. The update row shows the update helper's progress dialog
 * and starts BaseService with a load type list. The two agreement rows open AgreementActivity with
 * a type extra. The contact row parses up to four channels from the service config value. With
 * exactly one channel it acts on that channel directly, and otherwise it shows a chooser whose
 * selection AboutContactDialogListener handles.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.service.BaseService;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.widget.MiddleMenuDialog;
import com.obvetro.scanner.widget.ToastUtils;

import java.util.ArrayList;
import java.util.List;

final class AboutItemClickListener implements View.OnClickListener {
    final AboutActivity activity;

    AboutItemClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The position is looked up when the click happens, so it matches the row the view is
        // currently bound to.
        int childAdapterPosition = activity.recyclerView.getChildAdapterPosition(v);
        int menuItem = activity.menuItems.get(childAdapterPosition);
        switch (menuItem) {
            case R.string.about_update: {
                // The dialog is shown before the service starts; closing it is left to code
                // outside this listener.
                activity.lifecycleHelper.getProgressDialog().show();
                Intent intent = new Intent(activity, BaseService.class);
                ArrayList<Integer> loadType = new ArrayList<Integer>();
                // The service reads "loadType" as a list of integers; here it holds the single
                // value 4.
                loadType.add(4);
                intent.putExtra("loadType", loadType);
                boolean appIsForeground = AppUtils.isAppInForeground();
                // From API 26, a background app must use startForegroundService; in the
                // foreground, or on older versions, a plain startService is used.
                if (Build.VERSION.SDK_INT >= 26 && !appIsForeground) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
            }
                break;
            case R.string.agree_title_agree: {
                Intent intent = new Intent(activity, AgreementActivity.class);
                // The agree row passes type 0 and the privacy row passes type 1, opening the same
                // activity with different content.
                intent.putExtra("type", 0);
                activity.startActivity(intent);
            }
                break;
            case R.string.agree_title_privacy: {
                Intent intent = new Intent(activity, AgreementActivity.class);
                intent.putExtra("type", 1);
                activity.startActivity(intent);
            }
                break;
            case R.string.agree_title_contact_us: {
                // This row exists only when the value was non-empty, so serviceConfig is non-null
                // here.
                String qq = activity.serviceConfig.get("ADR_USER_SERVICE_QQ");

                // The single config value is queried once per key: qq, wechat, email and qqqun.
                String qqString = TextUtil.getPathSegmentValue("qq", qq);
                String wechatString = TextUtil.getPathSegmentValue("wechat", qq);
                String emailString = TextUtil.getPathSegmentValue("email", qq);
                String qqunString = TextUtil.getPathSegmentValue("qqqun", qq);

                // With exactly one contact channel it is opened directly, otherwise a chooser is shown
                int channelCount = (TextUtils.isEmpty(qqString) ? 0 : 1) + (TextUtils.isEmpty(wechatString) ? 0 : 1)
                        + (TextUtils.isEmpty(emailString) ? 0 : 1) + (TextUtils.isEmpty(qqunString) ? 0 : 1);
                // For example, with only email set, the count is 1 and the email branch below
                // runs; with qq and email set, the count is 2 and the chooser lists qq then email.
                // With none set, the count is 0 and the chooser gets an empty list.
                if (channelCount != 1) {
                    // Chooser order is qq, qqqun, email, wechat, which differs from the priority
                    // order of the direct branch below.
                    List<Integer> items = new ArrayList<Integer>();
                    if (!TextUtils.isEmpty(qqString)) {
                        items.add(R.string.middlemenu_qq);
                    }
                    if (!TextUtils.isEmpty(qqunString)) {
                        items.add(R.string.middlemenu_qqun);
                    }
                    if (!TextUtils.isEmpty(emailString)) {
                        items.add(R.string.middlemenu_email);
                    }
                    if (!TextUtils.isEmpty(wechatString)) {
                        items.add(R.string.middlemenu_wechat);
                    }
                    MiddleMenuDialog middleMenuDialog = new MiddleMenuDialog(items, activity);
                    middleMenuDialog.show();
                    // The listener receives all four strings, including empty ones, and acts only
                    // on the item the user picks.
                    middleMenuDialog.listener = new AboutContactDialogListener(activity, qqString, qqunString, emailString, wechatString);
                } else {
                    // With exactly one non-empty channel, only one of these branches can match, so
                    // the order of the checks does not matter here.
                    if (!TextUtils.isEmpty(qqString)) {
                        AppUtils2.launchApp(activity, "com.tencent.mobileqq", "QQ");
                        CompatUtil.copyToClipboard(activity, qqString);
                        ToastUtils.showToast(activity.getString(R.string.customtoast_copied_user_service_qq));
                    } else if (!TextUtils.isEmpty(wechatString)) {
                        AppUtils2.launchApp(activity, "com.tencent.mm", activity.getString(R.string.middlemenu_wechat));
                        CompatUtil.copyToClipboard(activity, wechatString);
                        ToastUtils.showToast(activity.getString(R.string.customtoast_copied_user_service_wechat));
                    } else if (!TextUtils.isEmpty(emailString)) {
                        String[] recipients = {emailString};
                        // Same subject rule as the chooser path: the user ID goes in brackets when
                        // an account is loaded.
                        UserProfile loadAccount = CloudApi.getInstance().loadAccount(new ArrayList(), false);
                        String mailSubject;
                        if (loadAccount != null) {
                            mailSubject = "问题反馈[" + loadAccount.userId + "]";
                        } else {
                            mailSubject = "问题反馈";
                        }
                        AppUtils2.sendEmail(activity, null, "", mailSubject, recipients);
                        CompatUtil.copyToClipboard(activity, emailString);
                        ToastUtils.showToast(activity.getString(R.string.customtoast_copied_user_service_email));
                    } else if (!TextUtils.isEmpty(qqunString)) {
                        AppUtils2.launchApp(activity, "com.tencent.mobileqq", "QQ");
                        CompatUtil.copyToClipboard(activity, qqunString);
                        ToastUtils.showToast(activity.getString(R.string.customtoast_copied_user_service_qqqun));
                    }
                }
            }
                break;
            default:
                break;
        }
    }
}
