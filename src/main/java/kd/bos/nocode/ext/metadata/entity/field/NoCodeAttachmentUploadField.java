/*
 * Defines a field of uploaded attachments, whose runtime property is a NoCodeAttachmentProp.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;

/**
 * A field of uploaded attachments.
 */
public class NoCodeAttachmentUploadField extends Field<NoCodeAttachmentUploadField> {

    @Override
    protected DynamicProperty newDynamicProperty() {
        return new NoCodeAttachmentProp();
    }
}
