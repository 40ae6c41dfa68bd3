/*
 * Robolectric tests that check what application startup leaves behind and that the crash handler
 * writes a report. The first test only reads singletons set up when Robolectric created the
 * application. The second calls the handler directly with an exception, then polls the crash
 * directory for the report file, so the report may appear after the call returns.
 */
package com.obvetro.scanner;

import android.os.Environment;

import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.CrashHandler;
import com.obvetro.scanner.util.TtsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 1-2: the process start (MyApplication) and the crash capture it installs. */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {

    @Test
    public void processStartInstallsCrashHandlerAndLogReader() {
        assertSame(MyApplication.getInstance(), RuntimeEnvironment.getApplication());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertSame(MyApplication.getInstance(), CrashHandler.getInstance().context);
        assertTrue(AppLogger.getInstance().enabled);
        assertNotNull(TtsManager.InstanceHolder.INSTANCE.tts);
    }

    @Test
    public void uncaughtExceptionWritesCrashReport() throws Exception {
        // Storage is reported mounted before getCrashDir is called, so the directory is resolved
        // under that state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = CrashHandler.getCrashDir();
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File[] files = new File[0];
        // Up to 50 checks 100 ms apart, about 5 s, ending at the first crash-*.txt file found.
        for (int i = 0; i < 50 && files.length == 0; i++) {
            Thread.sleep(100);
            files = dir.listFiles((d, name) -> name.startsWith("crash-") && name.endsWith(".txt"));
        }
        // Exactly one report is expected, so the directory must not hold reports left by earlier
        // runs in this process.
        assertEquals(1, files.length);
        String text = new String(java.nio.file.Files.readAllBytes(files[0].toPath()));
        assertTrue(text, text.contains("boom"));
        // The report must open with the fixed program-name header line, ended by a newline.
        assertTrue(text, text.startsWith("程序名称: 扫描王\n"));
    }
}
