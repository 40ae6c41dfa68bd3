/*
 * Runs off the UI thread to zip the CrashHandler crash folder and the AppLogger log folder into
 * one timestamped file under the .zip temp directory, then hands it to AppUtils2.sendEmail on the
 * UI thread. The caller's LoadingDialog is hidden on the UI thread at the end, after success or
 * failure.
 */
package com.obvetro.scanner.util;

import android.app.Activity;
import android.text.TextUtils;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public final class ZipShareThread extends Thread {
    final Activity activity;
    final LoadingDialog loadingDialog;

    public ZipShareThread(Activity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void run() {
        File createdZip = null;
        try {
            Collection<File> files = new ArrayList<>();

            CrashHandler.getInstance();
            final String crashDir = CrashHandler.getCrashDir().getAbsolutePath();
            if (!TextUtils.isEmpty(crashDir)) {
                File crashDirFile = new File(crashDir);
                if (crashDirFile.exists())
                    files.add(crashDirFile);
            }
            MyApplication.getInstance();
            final String logDir = AppLogger.getInstance().logDir;
            if (!TextUtils.isEmpty(logDir)) {
                File logDirFile = new File(logDir);
                if (logDirFile.exists())
                    files.add(logDirFile);
            }

            // A new millisecond-timestamped name keeps each run's zip separate.
            final String zipPath = FileUtil.getTempDir(".zip").getAbsolutePath() + File.separator + System.currentTimeMillis() + ".zip";
            final File zipFile = new File(zipPath);
            createdZip = zipFile;

            if(!zipFile.exists()){
                zipFile.createNewFile();
            }


            final String userId;
            // Only folders that exist are zipped. With neither present, the empty file is still
            // passed on: sendEmail skips empty attachments, and the subject is empty rather than
            // the bracketed user id.
            if(files.size()>0) {
                ZipFolderAlt.zipFiles(files, zipFile);
                ArrayList<String> tempList = new ArrayList<>();
                UserProfile userProfile = CloudApi.getInstance().loadAccount(tempList,false);
                userId = "[" + userProfile.userId + "]";
            }else{
                userId="";
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AppUtils2.sendEmail(activity, zipFile, "", userId, null);
                }
            });
        } catch (IOException ex) {
            // An IOException deletes the partial zip and shows a failure toast in place of the
            // mail chooser.
            ex.printStackTrace();
            if (createdZip != null && createdZip.exists()) {
                createdZip.delete();
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtils.showToast(activity.getString(R.string.customtoast_gen_zip_fail));
                }
            });
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loadingDialog.hide();
            }
        });
    }
}
