package com.vv.monetizationsdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Now, local time, as DATE_TIME_FORMAT. */
    public static String getCurrentDate() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Formats millis (0: now) with format (null: DATE_TIME_FORMAT) in UTC, so a duration such as
     * 83500 ms gives "01:23.500" with "mm:ss.SSS".
     */
    public static String getCurrentDateTimeWithFormat(long millis, String format, Locale locale) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format == null ? DATE_TIME_FORMAT : format, locale);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(millis == 0 ? System.currentTimeMillis() : millis));
    }
}
