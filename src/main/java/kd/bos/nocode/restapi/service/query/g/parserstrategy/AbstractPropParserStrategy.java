/*
 * Shared front of the property filter strategies. parse turns the operator code into its
 * comparison through FilterVisitor.operators and strips quotes with FilterVisitor.replaceQuotes.
 * It then hands both the code and the comparison to preParse, since several codes may share one
 * comparison.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;

/**
 * Maps the operator code to its comparison and strips the quotes of the value before a strategy
 * builds the filter.
 */
public abstract class AbstractPropParserStrategy implements PropParserStrategy {

    @Override
    public QFilter parse(IDataEntityProperty prop, String field, String op, String value) {
        String qcp = FilterVisitor.operators.get(op);
        return preParse(prop, field, qcp, op, FilterVisitor.replaceQuotes(value));
    }

    /**
     * @param qcp   the comparison of the operator ("=", "in", "like", ...)
     * @param value the value without its quotes
     */
    public abstract QFilter preParse(IDataEntityProperty prop, String field, String qcp, String op, String value);

    /** Whether the operator takes a list of values (IN, NI). */
    protected boolean isContainOp(String op) {
        // Unlike the code checks in DefaultPropParserStrategy, this one ignores case.
        return "IN".equalsIgnoreCase(op) || "NI".equalsIgnoreCase(op);
    }

    /** The items of a list value "a, b,c": trimmed, empty ones left out. */
    protected String[] getItemValues(String value) {
        // " a, ,b " gives [a, b]; an empty value gives an empty array.
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
