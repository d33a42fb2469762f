/*
 * Stand-in of the host platform: a condition "property op value" on an entity, with conditions
 * joined by and/or. and/or add to this filter and answer it; they group left to right:
 * a.or(b).and(c) means (a OR b) AND c, and a joined filter counts as one parenthesised term.
 * Operators (case ignored): = != <> < <= > >= in "not in" like "not like" "is null"
 * "is not null". "in" takes a Collection or an array; an empty "in" matches nothing, an empty
 * "not in" everything. "like" uses the value as given ("%" wildcards). A property may be a path
 * "ref.prop" through a reference property. The store turns filters into parameterised SQL.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** CONTAINS matches the value anywhere ("%value%"). */
    public QFilter(String property, String cp, Object value, LikeHint hint) {
        this(property, cp, hint == LikeHint.CONTAINS ? "%" + value + "%" : value);
    }

    /** NOT_CONTAINS: the value occurs nowhere ("%value%" with not like). */
    public QFilter(String property, String cp, Object value, NotLikeHint hint) {
        this(property, cp, hint == NotLikeHint.NOT_CONTAINS ? "%" + value + "%" : value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** The property has a value (no multi-value properties here, so: is not null). */
    public static QFilter exists(String property) {
        return isNotNull(property);
    }

    /** The property has no value (no multi-value properties here, so: is null). */
    public static QFilter emptyOrNotExists(String property) {
        return isNull(property);
    }

    /** The property contains the value. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value, LikeHint.CONTAINS);
    }

    public QFilter and(QFilter filter) {
        return join("AND", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join("OR", filter);
    }

    private QFilter join(String op, QFilter filter) {
        if (filter != null && filter != this) {
            nests.add(new QFilterNest(op, filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, in order. */
    public List<QFilterNest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null || !cp.trim().toLowerCase().startsWith("is")) {
            sb.append(' ').append(text(value));
        }
        String s = sb.toString();
        for (QFilterNest nest : nests) {
            s = "(" + s + ") " + nest.getOp() + " (" + nest.getFilter() + ")";
        }
        return s;
    }

    private static String text(Object value) {
        if (value instanceof CharSequence) {
            return "'" + value + "'";
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            value = items;
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(text(item));
            }
            return "(" + String.join(",", items) + ")";
        }
        return String.valueOf(value);
    }

    /** A filter joined with AND or OR. */
    public static final class QFilterNest {

        private final String op;

        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
