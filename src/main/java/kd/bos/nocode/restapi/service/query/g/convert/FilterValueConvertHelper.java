/*
 * Converts filter text, but only for date properties. The text is trimmed and matched against
 * DATE, and missing parts default to the first month and day and to hour, minute and second 0. The
 * result is read in the server's default time zone as a Date. Text that does not match raises a
 * KDBizException naming the value.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Turns the text of a filter value into the value a property compares with.
 */
public class FilterValueConvertHelper {

    /** yyyy, yyyy-MM, yyyy-MM-dd or yyyy-MM-dd HH:mm[:ss] ("/" or "T" also separate). */
    private static final Pattern DATE = Pattern.compile(
            "(\\d{4})(?:[-/](\\d{1,2})(?:[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?)?)?");

    /** For a date property a Date (the first instant the text names); other values stay text. */
    public static Object getConvertResult(IDataEntityProperty prop, String value) {
        if (!Date.class.isAssignableFrom(prop.getPropertyType())) {
            return value;
        }
        Matcher m = DATE.matcher(value.trim());
        if (!m.matches()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不是日期", "FilterValueConvertHelper_1", "bos-nocode-service"), value));
        }
        // A month, day or time part out of range, such as month 13, passes the pattern and then
        // fails here with DateTimeException.
        LocalDateTime dateTime = LocalDateTime.of(Integer.parseInt(m.group(1)), number(m.group(2), 1),
                number(m.group(3), 1), number(m.group(4), 0), number(m.group(5), 0), number(m.group(6), 0));
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static int number(String text, int absent) {
        return text == null ? absent : Integer.parseInt(text);
    }
}
