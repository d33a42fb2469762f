/*
 * Builds a list view's settings map from its bos_nocode_list_schema record, deriving the filter
 * and order-by from the stored rows. Each built map is written to the cache, so later calls with
 * fromCache can skip the build.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The list settings of a list view: its columns, filter, order and page size; kept in the cache
 * under the form's "list/schema" key, field form:user:view.
 */
public class ListConfigQueryImpl {

    /** The settings of the view; with fromCache those in the cache when there are. Null for an unknown view. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getListConfigBySchemaId(long schemaId, boolean fromCache) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "bos_nocode_list_schema");
        if (schema == null) {
            return null;
        }
        String formId = schema.getString("formId");
        String key = NoCodeCacheHelper.getCacheKey("list/schema", formId);
        String field = NoCodeCacheHelper.getCacheKey(formId, schema.getString("userId"), String.valueOf(schemaId));
        // The cache is read even without fromCache; in that case the value is ignored and
        // replaced.
        String cached = NoCodeCacheService.getInstance().get(key, field);
        if (fromCache && cached != null) {
            // A cached answer is the JSON parse of the stored text, so its values are JSON types,
            // not the objects built below.
            return JSON.parseObject(cached);
        }
        List<Map<String, Object>> filterRows = list(schema.getString("filterRows"));
        List<Map<String, Object>> orderInfo = list(schema.getString("orderInfo"));
        Map<String, Object> config = new HashMap<>();
        config.put("schemaId", schemaId);
        config.put("formId", formId);
        config.put("pageSize", schema.getInt("pageSize"));
        config.put("listItemConfig", list(schema.getString("listItems")));
        config.put("filterRows", filterRows);
        // The filter and order-by are derived from the parsed rows, so the stored and derived
        // forms agree.
        config.put("filter", ListFilterConfigUtils.buildFilter(filterRows, formId));
        config.put("orderInfo", orderInfo);
        config.put("orderBy", ListConfigUtils.buildOrderInfo(orderInfo));
        // Overwrites any earlier entry for this view, so a rebuild refreshes the cache.
        NoCodeCacheService.getInstance().put(key, field, JSON.toJSONString(config));
        return config;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String json) {
        // Null or empty text, or a parse that gives null, yields a new empty list, so callers
        // never get null.
        List<Map<String, Object>> rows = json == null || json.isEmpty() ? null : SerializationUtils.fromJsonStringToList(json, Map.class);
        return rows == null ? new ArrayList<>() : rows;
    }
}
