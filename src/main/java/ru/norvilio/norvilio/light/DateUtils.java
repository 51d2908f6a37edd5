/*
 * Formats dates as text with SimpleDateFormat, building a new formatter on each call so that no
 * instance is shared between threads.
 */
package ru.norvilio.norvilio.light;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date text in the layouts the callers pass, e.g. "yyyy-MM-dd HH:mm:ss" for the date columns, which
 * compare as text in time order only in that zero-padded layout. Times are the device's local time.
 */
public class DateUtils {

    public static String getCurrentDate(String format) {
        return formatDate(new Date(), format);
    }

    public static String formatDate(Date date, String format) {
        // Uses the device's default locale and time zone; an invalid pattern makes
        // SimpleDateFormat throw IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * The current time moved by the given number of minutes (negative goes back), in the given
     * layout. For example 60 at 12:00:00 gives 13:00:00, and -24 * 7 * 60 gives the same time a
     * week ago.
     */
    public static String getDatePlus(String format, int minutes) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over hours and days, so 90 at 23:00 gives 00:30 of the next day.
        calendar.add(Calendar.MINUTE, minutes);
        return formatDate(calendar.getTime(), format);
    }
}
