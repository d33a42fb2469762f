/*
 * Defines a range of dates stored as two separate date properties rather than one. Each end has a
 * key, which becomes the property name, and a column, which becomes its alias. Both properties
 * carry the field's own name for display.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * A range of dates, kept as two date fields: its start (startDateFieldKey, column
 * startDateFieldName) and its end.
 */
public class NoCodeDateRangeField extends Field<NoCodeDateRangeField> {

    /**
     * All four keys and columns stay null until they are set; they must be set before the
     * properties are built.
     */
    private String startDateFieldKey;

    private String startDateFieldName;

    private String endDateFieldKey;

    private String endDateFieldName;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getStartDateFieldName() {
        return startDateFieldName;
    }

    public void setStartDateFieldName(String startDateFieldName) {
        this.startDateFieldName = startDateFieldName;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getEndDateFieldName() {
        return endDateFieldName;
    }

    public void setEndDateFieldName(String endDateFieldName) {
        this.endDateFieldName = endDateFieldName;
    }

    @Override
    public List<DynamicProperty> createDynamicProperties() {
        // Two properties are returned, start first and then end, in place of the single property a
        // field usually makes, so each end is read and filtered as a date of its own.
        return List.of(dateProperty(startDateFieldKey, startDateFieldName), dateProperty(endDateFieldKey, endDateFieldName));
    }

    private DynamicProperty dateProperty(String key, String fieldName) {
        DateTimeProp prop = new DateTimeProp();
        prop.setName(key);
        prop.setAlias(fieldName);
        // Both ends show the range's own name, so they cannot be told apart by their display names
        // alone.
        prop.setDisplayName(getName());
        return prop;
    }
}
