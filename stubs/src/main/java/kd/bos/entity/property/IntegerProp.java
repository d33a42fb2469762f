/* Stand-in of the host platform: an integer property (INT column). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends DynamicSimpleProperty {

    public IntegerProp() {
        super(Integer.class);
    }
}
