/*
 * Receives the ad SDK's app-download callbacks and writes one log line per event under the tag
 * "scanner", adding file name, app name and byte counts where a callback passes them. It drives no
 * UI and no download.
 */
package com.obvetro.scanner.util;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;

/**
 * Download listener for the ad SDK that only logs each state change.
 */
public final class AdDownloadListener implements TTAppDownloadListener {
    /**
     * Per-instance state, true after the first onDownloadActive, so one listener shared across
     * several downloads logs the active state only once in all.
     */
    private boolean pausePromptShown;

    @Override
    public final void onIdle() {
        AppLogger.logMessage("scanner", "tt--onIdle, click to download");
    }

    @Override
    public final void onDownloadActive(final long totalBytes, final long currBytes, final String fileName,
                                       final String appName) {
        // Progress callbacks can repeat during a download. The flag limits the log to the first
        // call for this instance and is never reset.
        if (!pausePromptShown) {
            pausePromptShown = true;
            AppLogger.logMessage("scanner", "tt--onDownloadActive, click to pause");
        }
    }

    @Override
    public final void onDownloadPaused(final long totalBytes, final long currBytes, final String fileName,
                                       final String appName) {
        AppLogger.logMessage("scanner", "tt--onDownloadPaused, click to continue");
    }

    @Override
    public final void onDownloadFailed(final long totalBytes, final long currBytes, final String fileName,
                                       final String appName) {
        // Logs current bytes before total bytes; the paused and active callbacks log no figures at
        // all.
        AppLogger.logMessage("scanner", "tt--onDownloadFailed, click to download:" + fileName + "," + appName + "," + currBytes + "," + totalBytes);
    }

    @Override
    public final void onInstalled(final String fileName, final String appName) {
        AppLogger.logMessage("scanner", "tt--onInstalled, click to open:" + fileName + "," + appName);
    }

    /**
     * Logs the total alone, since this callback is given no partial count.
     */
    @Override
    public final void onDownloadFinished(final long totalBytes, final String fileName, final String appName) {
        AppLogger.logMessage("scanner", "tt--onDownloadFinished, click to open:" + fileName + "," + appName + "," + totalBytes);
    }
}
