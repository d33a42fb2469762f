/*
 * Formats and parses dates in fixed layouts and works out the last instant of a date period given
 * only in part.
 */
package kd.bos.nocode.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Dates and times.
 */
public class DateTimeUtils {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static Date getNow() {
        return new Date();
    }

    /** The date as text "yyyy-MM-dd HH:mm:ss". */
    public static String format(Date date) {
        // A new formatter on each call, as SimpleDateFormat instances keep state and must not be
        // shared between threads.
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }

    /** The date of a text "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
    public static Date parseDate(String text) {
        try {
            // The layout is chosen by a colon: "2024-01-15 10:30:00" uses the full pattern,
            // "2024-01-15" the date one; a text that fits neither becomes IllegalArgumentException
            // carrying the text.
            return new SimpleDateFormat(text.contains(":") ? DATE_TIME_PATTERN : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** Whether a date text has a time part ("2024-01-15 10:30"), not only a year, month or day. */
    public static boolean isLongDate(String text) {
        return text != null && text.contains(":");
    }

    /**
     * The last instant of the year, month or day of the date, as far as the text names it:
     * "2024" gives the end of 2024, "2024-02" the end of February, "2024-02-10" the end of that day.
     */
    public static LocalDateTime getMaxLocalDateTime(Date date, String text) {
        // The day is taken in the system time zone; parts are counted after splitting on "-" or
        // "/", so "2024-02-10 09:00" counts 3, keeps its day and ends at 23:59:59.999999999.
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        int parts = text.trim().split("[-/]").length;
        if (parts == 1) {
            day = day.withDayOfYear(day.lengthOfYear());
        } else if (parts == 2) {
            day = day.withDayOfMonth(day.lengthOfMonth());
        }
        return LocalDateTime.of(day, LocalTime.MAX);
    }
}
