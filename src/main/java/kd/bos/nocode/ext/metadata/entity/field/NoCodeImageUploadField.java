/*
 * Defines a field of uploaded pictures, whose runtime property is a PictureProp.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.PictureProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * A field of uploaded pictures.
 */
public class NoCodeImageUploadField extends Field<NoCodeImageUploadField> {

    @Override
    protected DynamicProperty newDynamicProperty() {
        return new PictureProp();
    }
}
