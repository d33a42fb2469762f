/*
 * A read-only view of a reference field's metadata: its key, its target form, its displayed fields
 * and whether several records may be picked.
 */
package kd.bos.nocode.metadata;

/**
 * A field that refers to records of another form (billEntityId) and shows some of its fields
 * (propsDisplay, JSON).
 */
public interface INoCodeRefBillField {

    String getKey();

    String getBillEntityId();

    String getPropsDisplay();

    boolean isMultiSelect();
}
