/*
 * Sums up an operation on the records a filter matched: counts of successes and failures, the
 * filter text, a total count and one entry per record.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * What an operation on the records of a filter did.
 */
public class RestBaseFilterResult {

    /**
     * The counts are long while totalCount is int; the caller sets all three, and none is checked
     * against the size of result.
     */
    private long successCount;

    private long failCount;

    private String filter;

    private int totalCount;

    private List<RestBaseFilterItemData> result = new ArrayList<>();

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<RestBaseFilterItemData> getResult() {
        return result;
    }

    public void setResult(List<RestBaseFilterItemData> result) {
        this.result = result;
    }
}
