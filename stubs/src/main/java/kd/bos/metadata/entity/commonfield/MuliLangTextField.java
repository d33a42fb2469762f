/*
 * Stand-in of the host platform: a field of text in several languages.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MuliLangTextProp;

public class MuliLangTextField extends Field<MuliLangTextField> {

    @Override
    protected DynamicProperty newDynamicProperty() {
        return new MuliLangTextProp();
    }
}
