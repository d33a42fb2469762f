/*
 * Defines a date field whose runtime property is a NoCodeDateTimeProp carrying the field's display
 * format.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;

/**
 * A field of a date (and time), shown in its format (a Java date pattern).
 */
public class NoCodeDateField extends Field<NoCodeDateField> {

    /**
     * A date without a time until a different pattern is set.
     */
    private String formatString = "yyyy-MM-dd";

    public String getFormatString() {
        return formatString;
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }

    @Override
    protected DynamicProperty newDynamicProperty() {
        NoCodeDateTimeProp prop = new NoCodeDateTimeProp();
        // The format is read at the moment the property is built, so setting it afterwards does
        // not change a property that already exists.
        prop.setFormatString(formatString);
        return prop;
    }
}
