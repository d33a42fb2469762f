/*
 * Stand-in of the host platform: a field whose value is one of given codes.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

public class ComboField<T> extends Field<T> {

    @Override
    protected DynamicProperty newDynamicProperty() {
        return new ComboProp();
    }
}
