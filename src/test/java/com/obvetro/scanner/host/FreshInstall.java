package com.obvetro.scanner.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.content.FileProvider;

import com.obvetro.scanner.util.AppPrefs;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Makes the next test a fresh install. Robolectric gives every test new app folders, but FileProvider keeps its roots
 * and AppPrefs its preferences object in statics, both of the previous test's app (so the device id, and with it the
 * account, would carry over).
 */
public final class FreshInstall {
    private FreshInstall() {
    }

    public static void reset() throws Exception {
        warmUpNativeGraphics();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field prefs = AppPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /**
     * Robolectric's native graphics look up their NIO buffer classes once, on the first call that needs them; made
     * from one of the app's worker threads that lookup can fail and abort the JVM ("Class not found:
     * java/nio/FloatBuffer"), so the tests make it first, on the main thread.
     */
    public static void warmUpNativeGraphics() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(4));
        bitmap.copyPixelsFromBuffer(ByteBuffer.allocate(4));
        new Matrix().mapPoints(new float[2]);
    }
}
