/*
 * Builds the QFilter for a property with no dedicated strategy, choosing by the exact operator
 * code and checking CS, BG and NC before the list operators.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QFilter;

/**
 * The comparison of a property of any other kind: the value as given, a list for IN/NI; CS
 * contains the value, BG begins with it, NC does not contain it.
 */
public class DefaultPropParserStrategy extends AbstractPropParserStrategy {

    @Override
    public QFilter preParse(IDataEntityProperty prop, String field, String qcp, String op, String value) {
        if ("CS".equals(op)) {
            return new QFilter(field, qcp, value, LikeHint.CONTAINS);
        } else if ("BG".equals(op)) {
            // Appends % to the value, so "ab" matches text beginning with ab.
            return new QFilter(field, qcp, value + "%");
        } else if ("NC".equals(op)) {
            return new QFilter(field, qcp, value, NotLikeHint.NOT_CONTAINS);
        } else if (isContainOp(op)) {
            // Items stay text: "1, 2" gives ["1", "2"].
            return new QFilter(field, qcp, getItemValues(value));
        }
        return new QFilter(field, qcp, value);
    }
}
