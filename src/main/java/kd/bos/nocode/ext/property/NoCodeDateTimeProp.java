/*
 * Adds a display format string to the date-time property; this class neither checks nor applies
 * the pattern.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DateTimeProp;

/**
 * A date field of a no-code form, shown in its format (a Java date pattern such as yyyy-MM-dd).
 */
public class NoCodeDateTimeProp extends DateTimeProp {

    private String formatString;

    public String getFormatString() {
        return formatString;
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }
}
