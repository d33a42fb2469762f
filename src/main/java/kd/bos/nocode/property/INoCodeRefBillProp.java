package kd.bos.nocode.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A property referring to records of another form; its value is their ids, comma-separated.
 */
public interface INoCodeRefBillProp {

    /** The referenced form (its metadata id or entity number). */
    String getBillEntityId();

    /** The field of the referenced form that names a record. */
    String getMainDisplayProperty();

    /** The referenced records of the ids ("12,34") with the selected fields. */
    DynamicObject[] loadRefBillObjects(String ids, String selectFields);
}
