package kd.bos.nocode.ext.property;

import kd.bos.entity.property.AttachmentProp;

/**
 * An attachment field of a no-code form; a filter names its files as "field.fbasedataid.name".
 */
public class NoCodeAttachmentProp extends AttachmentProp {
}
