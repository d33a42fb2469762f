/*
 * Holds the items of a save request as a list of field maps, starting as an empty list.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The param of a POST or PUT request: the body's data array, an object wrapped as one item.
 */
public class RestApiSaveParam extends RestApiParam<Object> {

    private List<Map<String, Object>> dataList = new ArrayList<>();

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    /**
     * Assumes dataList is not null; after setDataList(null) this throws a NullPointerException.
     */
    public boolean isEmptyOfDataList() {
        return dataList.isEmpty();
    }
}
