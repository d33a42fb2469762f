/* Stand-in of the host platform: a boolean property (BOOLEAN column). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty {

    public BooleanProp() {
        super(Boolean.class);
    }
}
