package com.qualcomm.qti.qdma.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Time helpers. All times are epoch milliseconds; the time zone only affects formatting. */
public class Time {

    public static long getCurrentTime_TimeZoneAware() {
        return System.currentTimeMillis();
    }

    public static String getDate(long milliSeconds, String dateFormat, Locale locale) {
        return new SimpleDateFormat(dateFormat, locale).format(new Date(milliSeconds));
    }

    public static String getDate(long milliSeconds, String dateFormat) {
        return getDate(milliSeconds, dateFormat, Locale.getDefault());
    }

    /**
     * The delay in milliseconds from now to the next time the local clock shows dailyTime, given
     * in 24-hour HHMM form (e.g. 230 is 02:30, 1415 is 14:15).
     */
    public static long getOptionalDailyAlarm(long dailyTime) {
        long now = getCurrentTime_TimeZoneAware();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(now);
        next.set(Calendar.HOUR_OF_DAY, (int) (dailyTime / 100));
        next.set(Calendar.MINUTE, (int) (dailyTime % 100));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= now) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        return next.getTimeInMillis() - now;
    }
}
