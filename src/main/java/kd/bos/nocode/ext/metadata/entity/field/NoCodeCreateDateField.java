/*
 * Defines the creation date of a record, whose runtime property is a CreateDateProp.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * When a no-code record was created; set when it is first saved.
 */
public class NoCodeCreateDateField extends Field<NoCodeCreateDateField> {

    @Override
    protected DynamicProperty newDynamicProperty() {
        return new CreateDateProp();
    }
}
