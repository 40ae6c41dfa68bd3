/*
 * Handles uncaught exceptions by recording the crash with the statistics service, logging it, and
 * writing a text report to the app's external files directory. The report holds the app label,
 * version, device and stack trace, and the process is killed after it is saved. The public fields
 * context and defaultHandler must be set before a crash. When either the throwable or context is
 * null, the crash is passed to defaultHandler instead.
 */
package com.obvetro.scanner.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.baidu.mobstat.StatService;
import com.obvetro.scanner.ui.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.Thread.UncaughtExceptionHandler;

public final class CrashHandler implements UncaughtExceptionHandler {

    public Context context;
    public UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;

    /**
     * Creates the single instance on the first call and returns it afterwards.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        boolean flag = false;
        if (ex != null && context != null) {

            StatService.recordException(context, ex);

            final String report = buildCrashReport(context, ex);
            AppLogger.logException(AppLogger.errorTag, "", ex);

            // The report is saved on a new thread that prepares a Looper, writes the file and then
            // kills the process, so Looper.loop is reached only if the kill has not yet ended it.
            Thread errorReportThread = new Thread() {

                @Override
                public void run() {
                    Looper.prepare();
                    saveCrashLog(report);
                    Process.killProcess(Process.myPid());
                    Looper.loop();
                }
            };

            errorReportThread.start();
            // Once the report thread has started, the default handler is not called.
            flag = true;
        }

        if (!flag && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Names the file by the current time in milliseconds. Returns the file, or null when external
     * storage is not mounted or the write fails.
     */
    public static File saveCrashLog(String crashLog) {

        String fileName = "crash-" + System.currentTimeMillis() + ".txt";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File dir = getCrashDir();
                File crashFile = new File(dir, fileName);
                FileOutputStream fos = new FileOutputStream(crashFile);
                try {
                    // getBytes encodes with the platform default charset.
                    fos.write(crashLog.toString().getBytes());
                } finally {
                    fos.close();
                }
                return crashFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The crash folder sits under the app-specific external files directory and is created on
     * first use; mkdir creates only this last level.
     */
    public static File getCrashDir() {
        String crashDirPath = MyApplication.getInstance().getExternalFilesDir(null)
                .getAbsolutePath() + File.separator + "crash";
        File crashPath = new File(crashDirPath);
        if (!crashPath.exists()) {
            crashPath.mkdir();
        }
        return crashPath;
    }

    /**
     * Each line is a label followed by a value, then one line per stack frame of ex itself; causes
     * are not included.
     */
    public static String buildCrashReport(Context context, Throwable ex) {
        PackageInfo pInfo = getPackageInfo2(context);
        StringBuffer exceptionStr = new StringBuffer();
        exceptionStr
                .append("\u7a0b\u5e8f\u540d\u79f0: " + pInfo.applicationInfo.loadLabel(context.getPackageManager())
                        + "\n");
        exceptionStr
                .append("\u7a0b\u5e8f\u7248\u672c: " + pInfo.versionName + "(" + pInfo.versionCode
                        + ")\n");
        exceptionStr.append("\u5b89\u5353\u7248\u672c: " + Build.VERSION.RELEASE + "(" + Build.MODEL
                + ")\n");
        exceptionStr.append("\u9519\u8bef\u4fe1\u606f: " + ex.getMessage() + "\n");
        StackTraceElement[] elements = ex.getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            exceptionStr.append(elements[i].toString() + "\n");
        }
        return exceptionStr.toString();
    }

    /**
     * Never returns null: if the lookup fails, an empty PackageInfo is used in its place.
     */
    private static PackageInfo getPackageInfo2(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        } catch (NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        if (pi == null) {
            pi = new PackageInfo();
        }
        return pi;
    }
}
