package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.BillEntity;

/**
 * The root entity of a no-code form.
 */
public class NoCodeBillEntity extends BillEntity {
}
