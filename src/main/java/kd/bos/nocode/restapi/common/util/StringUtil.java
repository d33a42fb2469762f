/*
 * Offers null-aware emptiness checks and two ways to neutralize markup in request values, which
 * differ in null handling and in whether tags are escaped or removed.
 */
package kd.bos.nocode.restapi.common.util;

import org.apache.commons.text.StringEscapeUtils;

/**
 * String helpers of the REST services.
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Escapes HTML in a request value; null becomes "".
     */
    public static String cleanXSSContent(String value) {
        return value == null ? "" : StringEscapeUtils.escapeHtml4(value);
    }

    /** A request value with its markup removed; null stays null. */
    public static String cleanXSSParam(String value) {
        // The regex drops everything from a < to the next >, then trims, so "<b>hi</b> " gives
        // "hi".
        return value == null ? null : value.replaceAll("<[^>]*>", "").trim();
    }
}
