/* Stand-in of the host platform: a text property (VARCHAR column). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class VarcharProp extends DynamicSimpleProperty {

    public VarcharProp() {
        super(String.class);
    }
}
