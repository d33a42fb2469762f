/*
 * Holds one query row as a field map together with a total count; the row is null until set.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.Map;

/**
 * One row of a query.
 */
public class RestApiQuerySingleResult {

    private Map<String, Object> row;

    private int totalCount;

    public Map<String, Object> getRow() {
        return row;
    }

    public void setRow(Map<String, Object> row) {
        this.row = row;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
