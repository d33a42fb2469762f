package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * Builds the filter of one comparison (field, op, value) on a property of some kind.
 */
public interface PropParserStrategy {

    /**
     * @param op    the operator code (EQ, NQ, ..., NC)
     * @param value the raw value text, quotes included
     * @return the filter, or null when the comparison gives none
     */
    QFilter parse(IDataEntityProperty prop, String field, String op, String value);
}
