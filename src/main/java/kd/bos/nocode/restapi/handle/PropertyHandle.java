/*
 * Renders one property's value as display text, choosing the format first by the value's runtime
 * type and then by the property's kind.
 */
package kd.bos.nocode.restapi.handle;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.utils.DateTimeUtils;

/**
 * Shows the values of one property as text.
 */
public class PropertyHandle {

    /**
     * The property decides the date pattern and the drop-down lookup; the value's own type decides
     * everything else.
     */
    private final IDataEntityProperty property;

    PropertyHandle(IDataEntityProperty property) {
        this.property = property;
    }

    /** The text of the property's value in the record. */
    public String formatStringValue(DynamicObject object) {
        return format(object.get(property.getName()));
    }

    /**
     * The text of a value: "" for none, a referenced record's name, a date in the field's format,
     * a drop-down's item names (comma-separated values give comma-separated names).
     */
    public String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // The name goes through format again, so a name held in several languages comes out as
            // its current-language text; a type without a name property shows the primary key.
            return ref.getDataEntityType().getProperties().containsKey("name") ? format(ref.get("name")) : String.valueOf(ref.getPkValue());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat is built on each call, so no formatter instance is shared
            // between threads.
            return property instanceof NoCodeDateTimeProp
                    ? new SimpleDateFormat(((NoCodeDateTimeProp) property).getFormatString()).format((Date) value)
                    : DateTimeUtils.format((Date) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "PropertyHandle_0", "bos-nocode-service")
                    : ResManager.loadKDString("否", "PropertyHandle_1", "bos-nocode-service");
        }
        if (value instanceof BigDecimal) {
            // Drops trailing zeros without using exponent form: 12.500 gives "12.5" and 1E+2 gives
            // "100".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        // Reached only by values not caught above; each comma-separated part maps to its item's
        // name and unknown parts stay as given, so "a,x" gives the name of a, then "x".
        if (property instanceof ComboProp) {
            return Arrays.stream(value.toString().split(",")).map(v -> ((ComboProp) property).getComboItems().stream()
                    .filter(item -> Objects.equals(item.getValue(), v)).map(item -> item.getName().getLocaleValue())
                    .findFirst().orElse(v)).collect(Collectors.joining(","));
        }
        return value.toString();
    }
}
