/* Stand-in of the host platform: a long property (BIGINT column). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

    public LongProp() {
        super(Long.class);
    }
}
