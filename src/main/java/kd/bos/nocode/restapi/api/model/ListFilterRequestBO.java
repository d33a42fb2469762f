/*
 * Gathers what a list-filter request carries into one object. The ids come from the query string,
 * with a save's first data item as the fallback. The field and search values come only from the
 * query string, and the share id from a header. Both public builders feed one private build.
 */
package kd.bos.nocode.restapi.api.model;

import java.util.Map;

import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;

/**
 * A request about the filters of a form's list: the form and app (query string formId, appId; a
 * save's first item's formid, appid when not there), the column of a header popup (headField),
 * the grouped column (groupField), the search text, and the share id's number (header
 * noCodeShareId "<id>_<suffix>", 0 without a share).
 */
public class ListFilterRequestBO {

    private String appId;

    private String formId;

    private String headField;

    private String groupField;

    private String searchText;

    /**
     * Stays 0 when the header is missing or its prefix is not a number.
     */
    private long shareId;

    public static ListFilterRequestBO build(RestApiQueryParam param) {
        return build(param, null);
    }

    public static ListFilterRequestBO build(RestApiSaveParam param) {
        // An empty data list gives no fallback item, so the ids come from the query string alone.
        return build(param, param.getDataList().isEmpty() ? null : param.getDataList().get(0));
    }

    private static ListFilterRequestBO build(RestApiParam<?> param, Map<String, Object> item) {
        Map<String, String> qs = param.getRequest().getHttpQueryString();
        ListFilterRequestBO requestBO = new ListFilterRequestBO();
        // A formId key in the query string wins even when its value is empty, and the item is read
        // only when the key is absent. For example, no formId key and item {formid:"F1"} gives
        // "F1".
        requestBO.setFormId(qs.containsKey("formId") || item == null ? qs.get("formId") : (String) item.get("formid"));
        requestBO.setAppId(qs.containsKey("appId") || item == null ? qs.get("appId") : (String) item.get("appid"));
        requestBO.setHeadField(qs.get("headField"));
        requestBO.setGroupField(qs.get("groupField"));
        // searchText has no setter, so build is the only place that sets it.
        requestBO.searchText = qs.get("searchText");
        // The lookup ignores case, because RestApiRequest keys its headers case-insensitively.
        String shareId = param.getRequest().getRequestHeaders().get("noCodeShareId");
        // Only the part before the first underscore counts, and it must be all digits: "123_ab"
        // gives 123, while "x_1" leaves 0.
        if (shareId != null && shareId.split("_")[0].matches("\\d+")) {
            requestBO.setShareId(Long.parseLong(shareId.split("_")[0]));
        }
        return requestBO;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getHeadField() {
        return headField;
    }

    public void setHeadField(String headField) {
        this.headField = headField;
    }

    public String getGroupField() {
        return groupField;
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    public String getSearchText() {
        return searchText;
    }

    public long getShareId() {
        return shareId;
    }

    public void setShareId(long shareId) {
        this.shareId = shareId;
    }
}
