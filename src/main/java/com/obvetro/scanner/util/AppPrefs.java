/*
 * Typed key-value settings store over the application's default SharedPreferences, reached through
 * one lazily created shared instance. Each put method writes one key and commits it before
 * returning. Each get method first checks the key against a per-type defaults table, and only then
 * reads the stored value, falling back to that table's default. A key absent from the matching
 * table reads as "", -1 or false even if a value was stored under it, so a new key needs a
 * defaults entry before it can be read back.
 */
package com.obvetro.scanner.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvetro.scanner.ui.MyApplication;

import java.util.HashMap;

public final class AppPrefs {
	/**
	 * 排序方式
	 */
    public static final class SortOrder {
        /**
         * Sort choices numbered from 1; the KEY_INT_ORDER default below is FIRST - 1, that is 0,
         * which is none of these four values.
         */
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;
        public static final int FOURTH = 4;

        private static final int[] values = new int[] { FIRST, SECOND, THIRD, FOURTH};
    }
	
	/**
	 * Defaults for string keys; getString reads only keys listed here, and KEY_STR_LANGUAGE is the
	 * one entry given a word as its default.
	 */
	private static final HashMap<String, String> stringDefaults =
			new HashMap<String, String>() {
		/**
		 * key -> default value
		 */
		{
			put("KEY_STR_UUID", "");
			put("KEY_STR_OAID", "");
			put("updateContent", "");
			put("updateUrl", "");
			put("updateVersion", "");
			put("KEY_UPDATE_STR_NOT_HINT", "");
			put("KEY_STR_ACCESS_KEY_ID", "");
			put("KEY_STR_ACCESS_KEY_SECRET", "");
			put("KEY_STR_SECURITY_TOKEN", "");
			put("KEY_STR_EXPIRATION", "");
            put("KEY_STR_LANGUAGE", "CHN_ENG");
			put("KEY_STR_OCR_DATE", "");
            put("KEY_STR_WELCOME_ENTERED_VERSION", "");
			put("KEY_STR_IDP_CUT_PATH", "");
			put("KEY_STR_IDP_SCORE_PATH", "");
			put("KEY_STR_PWD_LOCK", "");
			put("KEY_STR_USERID", "");
			put("KEY_STR_WATER_CODE", "");
			put("KEY_STR_WATER_EN", "");
			put("KEY_STR_WATER_TW", "");
			put("KEY_STR_WATER_ZH", "");
		}
    };
	/**
	 * Defaults for int keys. KEY_INT_SNAPSHOT_COUNT and KEY_INT_TAB_INDEX default to -1, the same
	 * value getInt returns for an unlisted key, so for those two a caller cannot tell "unset" from
	 * "unlisted".
	 */
	private static final HashMap<String, Integer> intDefaults =
			new HashMap<String, Integer>() {
		/**
		 * key -> default value
		 */
		{
			put("updateForce", 0);
			put("needRemind", 0);
			put("KEY_INT_OCR_COUNT", 0);
			put("KEY_INT_THEME_COLOR_INDEX", 0);
			put("KEY_INT_SNAPSHOT_COUNT", -1);
			put("KEY_INT_TAB_INDEX", -1);
			put("KEY_INT_OLD_RESTORE_COUNT", 0);
			put("KEY_INT_ORDER", SortOrder.FIRST - 1);
			put("KEY_INT_SAVE_TO_ALBUM_COUNT", 0);
			put("KEY_INT_SHARE_COUNT_FOR_OCR", 0);
			put("KEY_INT_OCR_COUNT_FROM_SHARE", 0);
			put("KEY_INT_SHARE_COUNT_FOR_RESTORE", 0);
			put("KEY_INT_RESTORE_COUNT_FROM_SHARE", 0);
		}
    };
	/**
	 * Defaults for boolean keys; KEY_BOL_HINT_HANDLE_OVER and KEY_BOL_REMIND_SCRACH start true and
	 * the rest false.
	 */
	private static final HashMap<String, Boolean> boolDefaults =
			new HashMap<String, Boolean>() {
		/**
		 * key -> default value
		 */
		{
			put("KEY_BOL_INIT_COUNTRYCODE", false);
			put("KEY_BOL_SYS_LOADED", false);
			put("KEY_BOL_ACC_LOADED", false);
			put("KEY_UPDATE_BOL_HASCHECKED", false);
            put("KEY_BOL_WELCOME_ENTERED", false);
			put("KEY_BOL_AUTO_SYN", false);
			put("KEY_BOL_OPEN_FOLD_FIRST", false);
			put("KEY_BOL_HINT_HANDLE_OVER", true);
			put("KEY_BOL_REMIND_SCRACH", true);
		}
    };
    /**
     * Long-valued defaults; unlike the other tables this one is public, so code outside this class
     * can read it directly.
     */
    public static final HashMap<String, Long> longDefaults =

            new HashMap<String, Long>() {
        /**
         * key -> default value
         */
        {
            put("KEY_LON_SPLASH_LOAD_TIME", 0L);
        }
    };
	
    public SharedPreferences prefs;
    
    private static AppPrefs instance;
    /**
     * The first call builds the instance, which binds prefs to the default SharedPreferences of
     * MyApplication.getInstance(); later calls reuse that same instance.
     */
    public static AppPrefs getInstance() {
    	if (instance == null)
    		instance = new AppPrefs();
    	return instance;
    }
    
    public AppPrefs() {
    	prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }
	
	/**
	 * commit writes synchronously before returning, and its boolean result is discarded here.
	 */
	public final void putString(String key, String value) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public final String getString(String key) {
		// Example: getString("KEY_STR_LANGUAGE") yields "CHN_ENG" until something is stored, while
		// an unlisted key yields "" without reading prefs at all.
		return stringDefaults.containsKey(key) ? prefs.getString(key, stringDefaults.get(key)) : "";
	}
	
	public final void putInt(String key, int value) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	@SuppressWarnings("UnusedDeclaration")
	public final int getInt(String key) {
		// Example: KEY_INT_ORDER with nothing stored yields 0, and any unlisted key yields -1.
		return intDefaults.containsKey(key) ? prefs.getInt(key, intDefaults.get(key)) : -1;
	}

	public final void putBoolean(String key, boolean value) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	@SuppressWarnings("UnusedDeclaration")
	public final boolean getBoolean(String key) {
		return boolDefaults.containsKey(key) ? prefs.getBoolean(key, boolDefaults.get(key)) : false;
	}

}
