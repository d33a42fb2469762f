package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * The number of a no-code record.
 */
public class NoCodeBillNoField extends Field<NoCodeBillNoField> {
}
