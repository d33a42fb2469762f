/*
 * Holds one page of query rows with its paging data and optional extra values; nothing is derived
 * here, so whoever fills it keeps totalCount, pageNo, pageSize and lastPage consistent.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of a query, with paging.
 */
public class RestApiQueryResult {

    /**
     * Starts as an empty list, so getRows returns null only after setRows(null).
     */
    private List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * Counts all matching records, not just this page: 45 matches at 20 per page give 5 rows on
     * page 3, with totalCount 45.
     */
    private int totalCount;

    private int pageNo;

    private int pageSize;

    private boolean lastPage;

    private Map<String, Object> extra;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }
}
