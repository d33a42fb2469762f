/* Stand-in of the host platform: a text property (VARCHAR column). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

    public TextProp() {
        super(String.class);
    }
}
