/*
 * Adds paging and the select and dyObjResult options of the query string to the filter parameter;
 * paging defaults to page 1 of 20 rows.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.Arrays;
import java.util.List;

/**
 * The param of a GET request; paging comes from the query string.
 */
public class RestApiQueryParam extends RestBaseFilterParam {

    private int page_no = 1;

    private int page_size = 20;

    public int getPage_no() {
        return page_no;
    }

    public void setPage_no(int page_no) {
        this.page_no = page_no;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    /** The fields the query string's select names (comma-separated); null when it names none. */
    public List<String> getSelect() {
        String select = getRequest().getHttpQueryString().get("select");
        // Parts are not trimmed, so "name, age" gives "name" and " age"; the returned list is
        // fixed-size.
        return select == null || select.isBlank() ? null : Arrays.asList(select.split(","));
    }

    /** Whether the query string asks for rows serialized from the records (dyObjResult=true). */
    public boolean isDyObjResult() {
        // The match is exact and case-sensitive, so "TRUE" or an absent key gives false.
        return "true".equals(getRequest().getHttpQueryString().get("dyObjResult"));
    }
}
