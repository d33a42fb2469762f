/*
 * Stand-in of the host platform: one data object of a DynamicObjectType. Property names match
 * ignoring case; set converts the value to the property's type, the getters convert across
 * numbers and strings. A reference property (BasedataProp) holds the referenced id: get and
 * getDynamicObject load the referenced object, getLong/getString answer the id.
 */
package kd.bos.dataentity.entity;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ValueConvert;
import kd.bos.exception.KDBizException;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Object[] values;

    /** Which properties were set or read from the store. */
    private final boolean[] present;

    /** Which properties were set through set(name, value); an update of a read object writes only these. */
    private final boolean[] changed;

    private final DataEntityState state = new DataEntityState();

    /** A new object holding the defaults of its properties. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        int n = type.getProperties().size();
        this.values = new Object[n];
        this.present = new boolean[n];
        this.changed = new boolean[n];
        for (IDataEntityProperty p : type.getProperties()) {
            values[((DynamicProperty) p).getOrdinal()] = ((DynamicProperty) p).getDefaultValue();
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object get(String name) {
        DynamicProperty p = property(name);
        return p.read(values[p.getOrdinal()]);
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        setValue(p, value);
        changed[p.getOrdinal()] = true;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : values[pk.getOrdinal()];
    }

    public String getString(String name) {
        return ValueConvert.toStr(getValue(property(name)));
    }

    public long getLong(String name) {
        return ValueConvert.toLong(getValue(property(name)));
    }

    public int getInt(String name) {
        return ValueConvert.toInt(getValue(property(name)));
    }

    public boolean getBoolean(String name) {
        return ValueConvert.toBoolean(getValue(property(name)));
    }

    public Date getDate(String name) {
        return ValueConvert.toTimestamp(getValue(property(name)));
    }

    /** The referenced object, or null when there is none. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw new KDBizException("property " + name + " of " + type.getName() + " is not a reference");
    }

    /** The texts of a multi-language property; a plain text gives its zh_CN text. */
    public LocaleString getLocaleString(String name) {
        Object value = getValue(property(name));
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(ValueConvert.toStr(value));
    }

    /** The value as held (a reference holds its id), without loading anything. */
    public Object getValue(DynamicProperty property) {
        return values[property.getOrdinal()];
    }

    /** Sets the converted value and marks the property as present. */
    public void setValue(DynamicProperty property, Object value) {
        values[property.getOrdinal()] = property.convert(value);
        present[property.getOrdinal()] = true;
    }

    public boolean isChanged(DynamicProperty property) {
        return changed[property.getOrdinal()];
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new KDBizException("entity " + type.getName() + " has no property " + name);
        }
        return p;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(type.getName())).append('{');
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = values[((DynamicProperty) p).getOrdinal()];
            if (v != null) {
                sb.append(p.getName()).append('=').append(v).append(", ");
            }
        }
        return sb.append('}').toString();
    }
}
