/* Stand-in of the host platform: one row of a DataSet; fields are found by name (case ignored) or index. */
package kd.bos.algo;

import kd.bos.dataentity.utils.ValueConvert;

public class Row {

    private final DataSet owner;

    private final Object[] values;

    Row(DataSet owner, Object[] values) {
        this.owner = owner;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[owner.indexOf(field)];
    }

    public String getString(String field) {
        return ValueConvert.toStr(get(field));
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : ValueConvert.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : ValueConvert.toInt(v);
    }
}
