/*
 * Stand-in of the host platform: rows of named fields read from the store, held in memory.
 * Iterating (hasNext/next or for-each) consumes rows; count looks at all rows. select takes
 * field names, optionally "name as alias"; other expressions are not supported here.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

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

    /** The given fields ("a, b as c") of the rows not yet read. */
    public DataSet select(String selectFields) {
        List<String> names = new ArrayList<>();
        List<Integer> from = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            if (parts.length > 2 || !parts[0].matches("[\\w.]+")) {
                throw new UnsupportedOperationException("select expression not supported: " + item);
            }
            from.add(indexOf(parts[0]));
            names.add(parts.length == 2 ? parts[1].trim() : parts[0].trim());
        }
        List<Object[]> selected = new ArrayList<>();
        for (Object[] row : rows.subList(cursor, rows.size())) {
            Object[] r = new Object[from.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = row[from.get(i)];
            }
            selected.add(r);
        }
        return new DataSet(names.toArray(new String[0]), selected);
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
