/*
 * Stand-in of the host platform: the attachments of a record (bd_attachment rows); no column.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AttachmentProp extends DynamicProperty {
}
