/*
 * Defines a number field, whose runtime property is a DecimalProp.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * A field of a number.
 */
public class NoCodeDecimalField extends Field<NoCodeDecimalField> {

    @Override
    protected DynamicProperty newDynamicProperty() {
        return new DecimalProp();
    }
}
