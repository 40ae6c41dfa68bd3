package com.obvetro.scanner.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work from background threads to the main (UI) thread.
 */
public final class TaskRunner {

    private static Handler handler;

    /**
     * Creates the main-thread handler on first use; later calls do nothing.
     */
    public static synchronized void prepare() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Runs the task on the main thread.
     */
    public static void post(Runnable task) {
        prepare();
        handler.post(task);
    }

    /** Same as post. */
    public static void runOnUiThread(Runnable task) {
        post(task);
    }
}
