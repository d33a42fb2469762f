/*
 * Stand-in of the host platform: a property with one column holding a value of one Java type
 * (String, Long, Integer, Boolean, BigDecimal or Date held as java.sql.Timestamp).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.utils.ValueConvert;

public class DynamicSimpleProperty extends DynamicProperty {

    private final Class<?> type;

    public DynamicSimpleProperty(String name, Class<?> type) {
        this.type = type;
        setName(name);
    }

    protected DynamicSimpleProperty(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getPropertyType() {
        return type;
    }

    @Override
    public String getColumnType() {
        if (type == Long.class) {
            return "BIGINT";
        } else if (type == Integer.class) {
            return "INT";
        } else if (type == Boolean.class) {
            return "BOOLEAN";
        } else if (type == BigDecimal.class) {
            return "DECIMAL(38,10)";
        } else if (Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    @Override
    public Object convert(Object value) {
        return ValueConvert.convert(value, type);
    }

    /** Without a default: "" for text, 0 for numbers, false for booleans, null for dates. */
    @Override
    public Object getDefaultValue() {
        Object value = super.getDefaultValue();
        if (value != null) {
            return value;
        }
        if (type == String.class) {
            return "";
        } else if (type == Long.class) {
            return 0L;
        } else if (type == Integer.class) {
            return 0;
        } else if (type == Boolean.class) {
            return Boolean.FALSE;
        } else if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }
}
