package com.obvetro.scanner.host;

import android.support.v4.content.FileProvider;

import com.obvetro.scanner.util.AppPrefs;

import java.lang.reflect.Field;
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
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field prefs = AppPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }
}
