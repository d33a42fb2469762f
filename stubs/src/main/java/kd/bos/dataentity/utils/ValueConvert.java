/*
 * Stand-in of the host platform (a helper of the stand-ins, no host class of this name):
 * converts values between the types properties hold (String, Long, Integer, Boolean,
 * BigDecimal, Timestamp), across numbers and strings.
 */
package kd.bos.dataentity.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDBizException;

public class ValueConvert {

    private static final DateTimeFormatter[] DATE_TIMES = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME};

    private static final DateTimeFormatter[] DATES = {
            DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("yyyy/MM/dd")};

    /** The value as the given type (String, Long, Integer, Boolean, BigDecimal, Timestamp/Date); null stays null. */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type == Object.class) {
            return value;
        }
        if (type == String.class) {
            return toStr(value);
        }
        if (value instanceof String && ((String) value).isBlank() && type != Boolean.class) {
            return null;
        }
        if (type == Long.class) {
            return toLong(value);
        }
        if (type == Integer.class) {
            return toInt(value);
        }
        if (type == Boolean.class) {
            return toBoolean(value);
        }
        if (type == BigDecimal.class) {
            return toDecimal(value);
        }
        if (Date.class.isAssignableFrom(type)) {
            return toTimestamp(value);
        }
        return value;
    }

    public static String toStr(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof DynamicObject) {
            return toStr(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    /** Null and blank give 0. */
    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String s = toStr(value);
        if (s == null || s.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return toDecimal(s).longValue();
        }
    }

    public static int toInt(Object value) {
        return (int) toLong(value);
    }

    /** True for true, non-zero numbers and the texts "true" and "1". */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = toStr(value);
        return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = toStr(value);
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException("not a number: " + s);
        }
    }

    /** Dates, epoch milliseconds and texts like "2024-05-01", "2024-05-01 08:30:00" or ISO-8601. */
    public static Timestamp toTimestamp(Object value) {
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
        }
        String s = toStr(value);
        if (s == null || s.isBlank()) {
            return null;
        }
        s = s.trim();
        if (s.matches("-?\\d{9,}")) {
            return new Timestamp(Long.parseLong(s));
        }
        for (DateTimeFormatter f : DATE_TIMES) {
            try {
                return Timestamp.valueOf(LocalDateTime.parse(s, f));
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        for (DateTimeFormatter f : DATES) {
            try {
                return Timestamp.valueOf(LocalDate.parse(s, f).atStartOfDay());
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        try {
            return Timestamp.from(OffsetDateTime.parse(s).toInstant());
        } catch (DateTimeParseException e) {
            throw new KDBizException("not a date: " + s);
        }
    }
}
