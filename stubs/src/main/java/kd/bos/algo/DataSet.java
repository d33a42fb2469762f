/*
 * Stand-in of the host platform: rows of named fields read from the store, held in memory.
 * Iterating (hasNext/next or for-each) consumes rows; count looks at all rows. select takes
 * items "expr [as alias]": a field name, a quoted text, NULL, to_char(field, 'fmt') (fmt a Java
 * date pattern, formatted here) or CASE WHEN field = 'text' THEN x ... ELSE y END.
 */
package kd.bos.algo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final String[] fields;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    int indexOf(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field.trim())) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(fields));
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(this, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The count of rows whose field is not null (of distinct values when distinct). */
    public int count(String field, boolean distinct) {
        int index = indexOf(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] row : rows) {
            if (row[index] != null && (!distinct || seen.add(row[index]))) {
                count++;
            }
        }
        return count;
    }

    private static final Pattern TO_CHAR = Pattern.compile("(?i)to_char\\(\\s*([\\w.]+)\\s*,\\s*'([^']*)'\\s*\\)");

    private static final Pattern CASE = Pattern.compile("(?is)CASE\\s+(.*)\\s+ELSE\\s+(.+?)\\s+END");

    private static final Pattern WHEN = Pattern.compile("(?i)WHEN\\s+([\\w.]+)\\s*=\\s*'([^']*)'\\s+THEN\\s+(NULL|'[^']*'|[\\w.]+)");

    /** The given items ("a, b as c, to_char(d, 'yyyy') as e") of the rows not yet read. */
    public DataSet select(String selectFields) {
        List<String> names = new ArrayList<>();
        List<Function<Object[], Object>> from = new ArrayList<>();
        for (String item : splitItems(selectFields)) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+(?=[\\w.]+$)");
            from.add(expression(parts[0].trim()));
            names.add(parts.length == 2 ? parts[1].trim() : parts[0].trim());
        }
        List<Object[]> selected = new ArrayList<>();
        for (Object[] row : rows.subList(cursor, rows.size())) {
            Object[] r = new Object[from.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = from.get(i).apply(row);
            }
            selected.add(r);
        }
        return new DataSet(names.toArray(new String[0]), selected);
    }

    /** The items of a select, split at the commas outside parentheses and quotes. */
    private static List<String> splitItems(String select) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < select.length(); i++) {
            char c = select.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(select.substring(start, i));
                start = i + 1;
            }
        }
        items.add(select.substring(start));
        return items;
    }

    private Function<Object[], Object> expression(String expr) {
        if ("NULL".equalsIgnoreCase(expr)) {
            return r -> null;
        }
        if (expr.startsWith("'") && expr.endsWith("'") && expr.length() > 1) {
            String text = expr.substring(1, expr.length() - 1);
            return r -> text;
        }
        if (expr.matches("[\\w.]+")) {
            int index = indexOf(expr);
            return r -> r[index];
        }
        Matcher toChar = TO_CHAR.matcher(expr);
        if (toChar.matches()) {
            int index = indexOf(toChar.group(1));
            String pattern = toChar.group(2);
            return r -> r[index] == null ? null : new SimpleDateFormat(pattern).format((Date) r[index]);
        }
        Matcher caseWhen = CASE.matcher(expr);
        if (caseWhen.matches()) {
            List<Object[]> whens = new ArrayList<>();
            Matcher when = WHEN.matcher(caseWhen.group(1));
            while (when.find()) {
                whens.add(new Object[]{indexOf(when.group(1)), when.group(2), expression(when.group(3))});
            }
            Function<Object[], Object> otherwise = expression(caseWhen.group(2));
            return r -> {
                for (Object[] w : whens) {
                    if (Objects.equals(w[1], r[(Integer) w[0]])) {
                        return ((Function<Object[], Object>) w[2]).apply(r);
                    }
                }
                return otherwise.apply(r);
            };
        }
        throw new UnsupportedOperationException("select expression not supported: " + expr);
    }

    /** The rows not yet read, sorted by the fields ("name" or "name desc"), nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] orderFields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : orderFields) {
            String[] parts = item.trim().split("\\s+");
            int index = indexOf(parts[0]);
            Comparator<Object[]> by = Comparator.comparing(r -> (Comparable) r[index],
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? by.reversed() : by);
        }
        List<Object[]> sorted = new ArrayList<>(rows.subList(cursor, rows.size()));
        sorted.sort(order);
        return new DataSet(fields, sorted);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        int[] indexes = new int[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            indexes[i] = indexOf(groupFields[i]);
        }
        return new GroupbyDataSet(groupFields, indexes, rows.subList(cursor, rows.size()));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
