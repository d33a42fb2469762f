/*
 * Base of handlers that compute one statistic of one field over the form's records that match the
 * filters, answering result lists keyed by report type; subclasses supply both forms of handle.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * A statistic of one field of a form's records: the result lists by report type.
 */
public abstract class AbstractFieldStatisticHandler {

    public abstract Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue);

    /** originName: the field of a referenced form that names its records, when not its main one. */
    public abstract Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue, String originName);
}
