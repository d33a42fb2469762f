/*
 * Stand-in of the host platform: the attachments of a record. Its value, and its column (VARCHAR),
 * name bd_attachment rows: their ids, comma-separated; a path "<field>.fbasedataid.<prop>" reads
 * those rows (see EntityStore).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class AttachmentProp extends DynamicSimpleProperty {

    public AttachmentProp() {
        super(String.class);
    }
}
