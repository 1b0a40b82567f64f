/*
 * Writes and reads timestamps in a single pattern with a colon in the zone offset.
 * SimpleDateFormat writes the offset as "+0100", so fromCalendar adds the colon and toCalendar
 * takes it out again before parsing. A trailing "Z" is read as "+00:00".
 */
package net.tornerel.roadrunner.shared;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date and time in one fixed ISO 8601 form with the zone offset, such as
 * "2026-12-17T06:45:23+01:00". Strings made here in one zone sort as text in time order.
 */
public final class ISO8601 {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private ISO8601() {
    }

    public static String fromCalendar(final Calendar calendar) {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe.
        final SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        // The formatted text has 24 characters, such as "2026-12-17T06:45:23+0100", so cutting it
        // at index 22 splits the offset after its hours; this relies on a four-digit year.
        final String formatted = format.format(calendar.getTime());
        // "+0100" becomes "+01:00".
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }

    public static String now() {
        return fromCalendar(GregorianCalendar.getInstance());
    }

    public static Calendar toCalendar(final String iso8601string) throws ParseException {
        if (iso8601string == null)
            throw new ParseException("null is not a date", 0);
        String s = iso8601string.replaceFirst("Z$", "+00:00");
        // Any input without a colon offset at its end is refused here.
        if (!s.matches(".*[+-]\\d\\d:\\d\\d"))
            throw new ParseException("No zone offset in " + iso8601string, s.length());
        // Drops the colon: "+01:00" becomes "+0100", which the pattern's Z accepts.
        s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        final Date date = new SimpleDateFormat(PATTERN, Locale.US).parse(s);
        // The calendar is in the default zone, so it keeps the instant but not the offset that was
        // parsed.
        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
