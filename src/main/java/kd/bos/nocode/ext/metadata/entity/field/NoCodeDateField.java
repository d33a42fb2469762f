package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * A field of a date (and time).
 */
public class NoCodeDateField extends Field<NoCodeDateField> {

    @Override
    protected DynamicProperty newDynamicProperty() {
        return new DateTimeProp();
    }
}
