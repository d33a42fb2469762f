/* Stand-in of the host platform: a drop-down property holding the chosen value (VARCHAR column). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {

    public ComboProp() {
        super(String.class);
    }
}
