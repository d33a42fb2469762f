package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * A field of several lines of text.
 */
public class NoCodeTextAreaField extends Field<NoCodeTextAreaField> {
}
