/*
 * Converts between Calendar and ISO-8601 text that has a colon in its offset. It reshapes the
 * offset that SimpleDateFormat's Z pattern writes and reads, which has no colon.
 */
package com.sollavo.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateHelper {

    /**
     * Where a time span lies relative to now.
     */
    public enum Tense {
        PAST, ONGOING, FUTURE
    }

    /**
     * ISO-8601 times with seconds and an offset, such as "2024-05-01T10:00:00+03:00" or
     * "2024-05-01T07:00:00Z".
     */
    public static final class iso8601 {
        private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

        public static String fromCalendar(Calendar calendar) {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
            format.setTimeZone(calendar.getTimeZone());
            String text = format.format(calendar.getTime());
            // +0300 -> +03:00
            return text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2);
        }

        public static Calendar getCalendar(String iso8601) throws ParseException {
            // A trailing Z becomes +0000, and any other offset loses its colon by dropping the
            // third-last character. The text must therefore end in Z or in an offset of the form
            // "+03:00"; "2024-05-01T10:00:00+03:00" becomes "2024-05-01T10:00:00+0300".
            String text = iso8601.endsWith("Z")
                    ? iso8601.substring(0, iso8601.length() - 1) + "+0000"
                    : iso8601.substring(0, iso8601.length() - 3) + iso8601.substring(iso8601.length() - 2);
            // The result uses the device's default zone; the parsed offset only fixes the instant.
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(text));
            return calendar;
        }
    }
}
