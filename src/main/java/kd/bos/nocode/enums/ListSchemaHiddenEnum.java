/*
 * Lists the two hiding modes of a list view: hidden from no one, or from all.
 */
package kd.bos.nocode.enums;

/**
 * Who a list view is hidden from.
 */
public enum ListSchemaHiddenEnum {
    NONE,
    ALL
}
