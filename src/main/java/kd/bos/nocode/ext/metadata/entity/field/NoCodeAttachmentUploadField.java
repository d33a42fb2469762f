package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * A field of uploaded attachments.
 */
public class NoCodeAttachmentUploadField extends Field<NoCodeAttachmentUploadField> {
}
