/* Stand-in of the host platform: the type of a bill (a form's records). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo;

    public BillEntityType() {
    }

    /** The name of the bill number property ("BillNo" in the JSON form). */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
