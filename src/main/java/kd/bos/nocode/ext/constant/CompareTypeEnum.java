/*
 * Pairs each compare type's request id with the operator it turns into. Callers look a type up by
 * its id and read its operator to build the query. DATE_RANGE is the one type without an operator.
 */
package kd.bos.nocode.ext.constant;

/**
 * The compare types of filter rows {fieldName, compareType, value}: each id and the operator of
 * the filter language it becomes (DATE_RANGE: a value [start, end] becomes BQ start AND LQ end).
 */
public enum CompareTypeEnum {
    EQ("eq", "EQ"),
    NOT_EQ("ne", "NQ"),
    GT("gt", "BT"),
    LT("lt", "LT"),
    GE("ge", "BQ"),
    LE("le", "LQ"),
    CONTAINS("contains", "CS"),
    NOT_CONTAINS("notcontains", "NC"),
    STARTS_WITH("startswith", "BG"),
    ENUM_EQ("enumeq", "IN"),
    ENUM_NE("enumne", "NI"),
    /**
     * getOperator returns null here, so a caller must treat this type separately instead of using
     * the operator directly.
     */
    DATE_RANGE("daterange", null);

    /**
     * The id is what requests and CompareTypeDto carry.
     */
    private final String id;

    private final String operator;

    CompareTypeEnum(String id, String operator) {
        this.id = id;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public String getOperator() {
        return operator;
    }
}
