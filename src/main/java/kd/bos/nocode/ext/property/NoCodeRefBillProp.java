package kd.bos.nocode.ext.property;

/**
 * A field referring to one record of another form; the column holds its id.
 */
public class NoCodeRefBillProp extends NoCodeMulRefBillProp {
}
