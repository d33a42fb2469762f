/*
 * Stand-in of the host platform: a property of a DynamicObjectType. The base property has no
 * column and holds any value; subclasses say their Java type, SQL column type and conversion.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;

    private String alias;

    private LocaleString displayName;

    private DynamicObjectType parent;

    private int ordinal;

    private boolean primaryKey;

    private Object defaultValue;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The position in the parent type's properties. */
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The value of a new object (converted; a fresh copy for mutable values). */
    public Object getDefaultValue() {
        return convert(defaultValue);
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Class<?> getPropertyType() {
        return Object.class;
    }

    /** The SQL type of the column, or null when the property has no column. */
    public String getColumnType() {
        return null;
    }

    /** The value as this property holds it. */
    public Object convert(Object value) {
        return value;
    }

    /** The held value as it goes into the column. */
    public Object toDbValue(Object value) {
        return value;
    }

    /** What DynamicObject.get answers for a held value. */
    public Object read(Object value) {
        return value;
    }

    /** A copy that belongs to no type yet. */
    public DynamicProperty copy() {
        try {
            DynamicProperty p = (DynamicProperty) super.clone();
            p.parent = null;
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
