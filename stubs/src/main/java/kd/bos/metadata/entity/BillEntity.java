/*
 * Stand-in of the host platform: the root entity of a bill; billNo is the key of its number field.
 */
package kd.bos.metadata.entity;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public class BillEntity extends MainEntity {

    private String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public MainEntityType createDataEntityType() {
        BillEntityType type = new BillEntityType();
        fillDataEntityType(type);
        type.setBillNo(billNo);
        return type;
    }
}
