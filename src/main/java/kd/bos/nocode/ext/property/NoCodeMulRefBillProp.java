package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * A field referring to several records of another form; the column holds their ids, comma-separated.
 */
public class NoCodeMulRefBillProp extends TextProp {
}
