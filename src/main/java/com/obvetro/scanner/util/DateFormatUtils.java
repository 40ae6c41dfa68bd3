/*
 * Builds date formatters for either the device locale and time zone, or the China locale at a
 * fixed GMT+8 offset. Time strings are parsed with the latter.
 */
package com.obvetro.scanner.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatUtils {

    public static SimpleDateFormat getLocalDateFormat(String format) {
        SimpleDateFormat result = new SimpleDateFormat(format, Locale.getDefault());
        result.setTimeZone(TimeZone.getDefault());
        return result;
    }

    public static SimpleDateFormat getChinaDateFormat(String format) {
        SimpleDateFormat result = new SimpleDateFormat(format, Locale.CHINA);
        result.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return result;
    }

    /**
     * Parses time as GMT+8 in the given pattern and returns epoch milliseconds. Empty input or a
     * parse failure gives 0, and so does "1970-01-01 08:00" with "yyyy-MM-dd HH:mm".
     */
    public static long parseTimeMillis(String time, String format) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        SimpleDateFormat sdf = getChinaDateFormat(format);
        try {
            return sdf.parse(time).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
