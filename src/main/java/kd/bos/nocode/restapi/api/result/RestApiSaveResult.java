/*
 * Collects the per-item save outcomes with a map of extra values and a success count; the
 * factories build it from a list and can replace the extra map.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a save did, item by item.
 */
public class RestApiSaveResult {

    private List<RestApiSaveItemData> result;

    private Map<String, Object> extra = new HashMap<>();

    /**
     * Boxed, so it reads null until setSuccessCount is called; the setter takes an int, so once
     * set it cannot go back to null.
     */
    private Integer successCount;

    public RestApiSaveResult() {
        this(new ArrayList<>());
    }

    public RestApiSaveResult(List<RestApiSaveItemData> result) {
        this.result = result;
    }

    public static RestApiSaveResult of(List<RestApiSaveItemData> result) {
        return new RestApiSaveResult(result);
    }

    /** The result with the extra values given (none for null). */
    public static RestApiSaveResult of(Map<String, Object> extra, List<RestApiSaveItemData> result) {
        RestApiSaveResult saveResult = new RestApiSaveResult(result);
        // A null extra keeps the empty map created with the object, so getExtra does not return
        // null here.
        if (extra != null) {
            saveResult.setExtra(extra);
        }
        return saveResult;
    }

    public List<RestApiSaveItemData> getResult() {
        return result;
    }

    public void setResult(List<RestApiSaveItemData> result) {
        this.result = result;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
}
