package kd.bos.nocode.restapi.api.params;

/**
 * The param of a GET request; paging comes from the query string.
 */
public class RestApiQueryParam extends RestApiParam<Object> {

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
}
