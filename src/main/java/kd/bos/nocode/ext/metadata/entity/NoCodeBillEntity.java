/*
 * Defines the root entity of a no-code form, which builds its runtime type as a
 * NoCodeBillEntityType.
 */
package kd.bos.nocode.ext.metadata.entity;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;

/**
 * The root entity of a no-code form; its records are of a NoCodeBillEntityType.
 */
public class NoCodeBillEntity extends BillEntity {

    @Override
    public MainEntityType createDataEntityType() {
        NoCodeBillEntityType type = new NoCodeBillEntityType();
        // The inherited settings are filled in first; copying the BillNo key afterwards tells the
        // runtime type which field holds the record number.
        fillDataEntityType(type);
        type.setBillNo(getBillNo());
        return type;
    }
}
