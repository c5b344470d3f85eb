/*
 * Converts between Date and a 14-digit UTC text of year, month, day, hour, minute and second with
 * no separators; format writes it and parse reads it, and milliseconds are dropped both ways.
 */
package com.garsavio.ob.ocsipra;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xbill.DNS.TextParseException;

/* package */ final class GeneralizedTimeUtil {

    private static NumberFormat twoDigitFormat = new DecimalFormat();
    private static NumberFormat fourDigitFormat;

    static {
        twoDigitFormat.setMinimumIntegerDigits(2);

        fourDigitFormat = new DecimalFormat();
        fourDigitFormat.setMinimumIntegerDigits(4);
        // Grouping is off so that four-digit years print without a thousands separator.
        fourDigitFormat.setGroupingUsed(false);
    }

    private GeneralizedTimeUtil() {}

    /**
     * Synchronized because the shared DecimalFormat instances are not thread-safe.
     */
    public static synchronized String format(Date d) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        StringBuffer sb = new StringBuffer();

        c.setTime(d);
        sb.append(fourDigitFormat.format(c.get(Calendar.YEAR)));
        // Calendar months count from zero, so the first month prints as 01.
        sb.append(twoDigitFormat.format(c.get(Calendar.MONTH) + 1));
        sb.append(twoDigitFormat.format(c.get(Calendar.DAY_OF_MONTH)));
        sb.append(twoDigitFormat.format(c.get(Calendar.HOUR_OF_DAY)));
        sb.append(twoDigitFormat.format(c.get(Calendar.MINUTE)));
        sb.append(twoDigitFormat.format(c.get(Calendar.SECOND)));

        return sb.toString();

    }

    public static Date parse(String s) throws TextParseException {

        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        // Any input that is not exactly 14 characters is rejected before a field is read.
        if (s.length() != 14)
            throw new TextParseException("Invalid time encoding: " + s);

        // Clearing zeroes the milliseconds and the other fields that set does not cover.
        c.clear();
        try {
            // The calendar is lenient by default, so an out-of-range field such as minute 61 rolls
            // over instead of failing.
            c.set(Integer.parseInt(s.substring(0,4)),
                  Integer.parseInt(s.substring(4,6)) - 1,
                  Integer.parseInt(s.substring(6,8)),
                  Integer.parseInt(s.substring(8,10)),
                  Integer.parseInt(s.substring(10,12)),
                  Integer.parseInt(s.substring(12,14)));
        } catch (NumberFormatException e) {
            throw new TextParseException("Invalid time encoding: " + s);
        }

        return c.getTime();
    }
}
