/* Stand-in of the host platform: a decimal property (DECIMAL column). */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {

    public DecimalProp() {
        super(BigDecimal.class);
    }
}
