/*
 * Builds the quick-operation card's item list from card configuration. When the configuration
 * already holds opItems, execute hands it to buildOpItems, which refreshes form entries from
 * stored form metadata; otherwise the formList ids become fresh entries. Both paths go through
 * buildOpFormItems, which loads forms by id, drops disabled ones, attaches menu icons and returns
 * entries in the requested id order via sortByIdList. In container mode form entries are trimmed
 * to the operation fields, and on the opItems path the configured items come back unchanged.
 */
package kd.bos.nocode.restapi.service.card.impl;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.card.CardDataQuery;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 快捷操作 数据查询实现
 */
public class OperationEntryQuery implements CardDataQuery {


    @Override
    public Map<String, Object> execute(Map<String, Object> configInfo) {
        // Any non-null value counts, so "isfromcontainer" mapped to false still selects container
        // mode; a null value does not.
        boolean isFromContainer = Objects.nonNull(configInfo.get("isfromcontainer"));
        // Saved configuration takes precedence, so formList is read only when opItems is absent.
        if (configInfo.containsKey("opItems")) {
            return buildOpItems(configInfo, isFromContainer);
        }
        List<Map<String, String>> formList = (List<Map<String, String>>) configInfo.getOrDefault("formList", new ArrayList<>(0));
        // Ids keep formList order and any duplicates, and sortByIdList relies on that order.
        List<String> formIdList = formList.stream()
                .map(e -> e.get("formId")).collect(Collectors.toList());
        List<Map<String, Object>> formItems = buildOpFormItems(formIdList, isFromContainer);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("opItems", formItems);
        return resultMap;
    }

    private List<Map<String, Object>> buildOpFormItems(List<String> formIdList, boolean isFromContainer) {
        String selectFields = "id,number,name,istemplate,enabled,bizappid";
        Set<String> selectSet = Splitter.on(",").splitToStream(selectFields).collect(Collectors.toSet());
        QFilter[] idsFilter = { new QFilter("id", "in", formIdList) };
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_formmeta", selectFields, idsFilter);
        List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot("bos_devportal_bizapp", "$", dynamicObjects, selectSet);
        // Disabled forms are removed before entries are built, so they never reach the result.
        rows.removeIf(r -> !(boolean) r.get("enabled"));
        List<Map<String, Object>> datas = new ArrayList<>(10);
        for (Map<String, Object> row : rows) {
            Map<String, Object> data = new HashMap<>(16);
            // Outside container mode the entry also carries every loaded metadata field. In
            // container mode it holds only the six operation keys set below.
            if (!isFromContainer) {
                data.putAll(row);
            }
            String formId = (String) row.get("id");
            String appId = (String) row.get("bizappid");
            // The image is written to the row after its fields were copied into data, so it
            // reaches the entry only as opicon. It stays an empty string when no menu image is
            // found.
            row.put("image", "");
            MenuServiceHelper.getMenuImage(appId, formId).ifPresent(e -> row.put("image", e));
            data.put("formId", formId);
            data.put("appId", appId);
            data.put("opname", row.get("name"));
            // "0" marks an entry backed by a form, the kind that buildOpItems refreshes from
            // metadata.
            data.put("opType", "0");
            data.put("opicon", row.get("image"));
            datas.add(data);
        }
        return sortByIdList(datas, formIdList);
    }

    /**
     * Reorders entries to idList order and drops ids that have no entry. Each loaded form yields
     * one entry, so the map keys are unique. For idList [b, a, b] with entries a and b, the result
     * is [b, a, b], holding the same b map twice.
     */
    private List<Map<String, Object>> sortByIdList(List<Map<String, Object>> rows, List<String> idList) {
        List<Map<String, Object>> sortedRows = new ArrayList<>(rows.size());
        Map<String, Map<String, Object>> id2Object = rows.stream()
                .collect(Collectors.toMap(r -> (String) r.get("formId"), Function.identity()));
        for (String id : idList) {
            Map<String, Object> map = id2Object.get(id);
            if (Objects.nonNull(map)) {
                sortedRows.add(map);
            }
        }
        return sortedRows;
    }

    private Map<String, Object> buildOpItems(Map<String, Object> configInfo, boolean isFromContainer) {
        Map<String, Object> resultMap = new HashMap<>();
        List<Map<String, Object>> opItems = (List<Map<String, Object>>) configInfo.getOrDefault("opItems", new ArrayList<>(0));
        // In container mode the configured items are returned as stored, with no metadata lookup.
        if (isFromContainer) {
            resultMap.put("opItems", opItems);
            return resultMap;
        }
        // Collects each distinct formId of the form entries, so a form listed twice is loaded
        // once.
        List<String> formIdList = opItems.stream()
                .filter(op -> "0".equals(op.get("opType").toString()))
                .filter(op -> op.containsKey("formId"))
                .map(e -> e.get("formId").toString()).distinct().collect(Collectors.toList());
        List<Map<String, Object>> formItems = buildOpFormItems(formIdList, false);

        List<Map<String, Object>> sortedRows = new ArrayList<>(10);
        Map<String, Map<String, Object>> id2Object = formItems.stream()
                .collect(Collectors.toMap(r -> (String) r.get("formId"), Function.identity()));
        Map<String, Object> item;
        for (Map<String, Object> map : opItems) {
            // Type "1" items pass through untouched. Any other type is treated as a form entry and
            // dropped when its form is missing or disabled.
            if ("1".equals(map.get("opType").toString())) {
                sortedRows.add(map);
            } else {
                item = id2Object.get(map.get("formId").toString());
                if (Objects.nonNull(item)) {
                    // Each position gets its own copy, so a formId listed twice keeps both names.
                    item = new HashMap<>(item);
                    item.put("opname", map.get("opname")); // 使用用户配置的名称（可能已修改）
                    sortedRows.add(item);
                }
            }
        }
        resultMap.put("opItems", sortedRows);
        return resultMap;
    }

}
