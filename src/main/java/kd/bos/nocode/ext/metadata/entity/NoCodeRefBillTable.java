/*
 * Describes a detail table that shows another form's records, keeping its show type, its source
 * and the target form's id as plain settings.
 */
package kd.bos.nocode.ext.metadata.entity;

/**
 * A detail table that shows records of another form (billEntityIdEx). showType "2" shows them
 * as a table; sourceForm "1" means the records are kept in this table itself, "2" (the default)
 * that they are picked from the other form.
 */
public class NoCodeRefBillTable extends NoCodeEntryEntity {

    /**
     * Null until set; only "2" is given a meaning.
     */
    private String showType;

    /**
     * Starts as "2", so a table whose sourceForm is never set picks its records from the other
     * form.
     */
    private String sourceForm = "2";

    /**
     * The id of the form whose records the table shows; NoCodeDesignerData records it in
     * bos_nc_reftable when the form is saved.
     */
    private String billEntityIdEx;

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public void setSourceForm(String sourceForm) {
        this.sourceForm = sourceForm;
    }

    public String getBillEntityIdEx() {
        return billEntityIdEx;
    }

    public void setBillEntityIdEx(String billEntityIdEx) {
        this.billEntityIdEx = billEntityIdEx;
    }
}
