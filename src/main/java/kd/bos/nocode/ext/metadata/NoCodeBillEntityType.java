package kd.bos.nocode.ext.metadata;

import kd.bos.entity.BillEntityType;

/**
 * The runtime entity type of a no-code form.
 */
public class NoCodeBillEntityType extends BillEntityType {
}
