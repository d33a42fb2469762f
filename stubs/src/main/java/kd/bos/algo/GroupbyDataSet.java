/* Stand-in of the host platform: rows grouped by fields; count adds the size of each group. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final String[] groupFields;

    private final Map<List<Object>, Integer> groups = new LinkedHashMap<>();

    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(String[] groupFields, int[] indexes, List<Object[]> rows) {
        this.groupFields = groupFields;
        for (Object[] row : rows) {
            Object[] key = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                key[i] = row[indexes[i]];
            }
            groups.merge(Arrays.asList(key), 1, Integer::sum);
        }
    }

    /** Adds a field of that name holding the row count of each group. */
    public GroupbyDataSet count(String alias) {
        aggregates.add(alias);
        return this;
    }

    /** One row per group: the group fields, then the counts. */
    public DataSet finish() {
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        fields.addAll(aggregates);
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, Integer> group : groups.entrySet()) {
            List<Object> row = new ArrayList<>(group.getKey());
            for (int i = 0; i < aggregates.size(); i++) {
                row.add(group.getValue());
            }
            rows.add(row.toArray());
        }
        return new DataSet(fields.toArray(new String[0]), rows);
    }
}
