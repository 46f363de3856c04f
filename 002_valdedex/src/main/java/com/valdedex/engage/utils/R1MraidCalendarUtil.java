package com.valdedex.engage.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads the fields of an MRAID calendar event (W3C calendar event form) for the calendar's insert screen
 */
public class R1MraidCalendarUtil {

    private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX" };
    private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    /**
     * @return the date, or null when the text is no ISO 8601 date and time
     */
    public static Date parseDateFromExtras(String date) {
        if (date == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date);
            } catch (ParseException ignore) {
            }
        }
        return null;
    }

    /**
     * Builds an RRULE from the event's frequency, interval, expires, daysInWeek (0 is Sunday) and daysInMonth
     *
     * @return the rule, or null when the event does not repeat
     */
    public static String parseCalendarRecurrenceRule(Map<String, String> params) {
        String frequency = params.get("frequency");
        if (frequency == null || !frequency.matches("daily|weekly|monthly|yearly")) {
            return null;
        }
        StringBuilder rule = new StringBuilder("FREQ=").append(frequency.toUpperCase(Locale.US));
        if (params.get("interval") != null) {
            rule.append(";INTERVAL=").append(Integer.parseInt(params.get("interval")));
        }
        Date expires = parseDateFromExtras(params.get("expires"));
        if (expires != null) {
            SimpleDateFormat until = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            until.setTimeZone(TimeZone.getTimeZone("UTC"));
            rule.append(";UNTIL=").append(until.format(expires));
        }
        if (params.get("daysInWeek") != null) {
            rule.append(";BYDAY=");
            String[] days = params.get("daysInWeek").split(",");
            for (int i = 0; i < days.length; i++) {
                rule.append(i > 0 ? "," : "").append(DAYS[Integer.parseInt(days[i].trim())]);
            }
        }
        if (params.get("daysInMonth") != null) {
            rule.append(";BYMONTHDAY=").append(params.get("daysInMonth").replace(" ", ""));
        }
        return rule.toString();
    }
}
