/*
 * Stand-in of the host platform's analysis-card server (an outside service): keeps the params of
 * the cards, by card id, and computes the figures of a card from the records of its form that its
 * filter rows leave (turned into a filter as the filter config does). The card's params name the
 * fields: {formId, filters, qingCardParams: {dimensions: [{fieldId}], measures: [{fieldId}]}}. As
 * from an outside server, what it keeps and answers are copies.
 */
package kd.bos.qing;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class AnalysisCardServer {

    private static final Map<String, Map<String, Object>> CARDS = new ConcurrentHashMap<>();

    /** Keeps the params of a card (a copy). */
    public static void save(String cardId, Map<String, Object> params) {
        CARDS.put(cardId, copy(params));
    }

    /** The params of a card (a copy); null for an unknown card. */
    public static Map<String, Object> get(String cardId) {
        Map<String, Object> params = CARDS.get(cardId);
        return params == null ? null : copy(params);
    }

    private static Map<String, Object> copy(Map<String, Object> params) {
        return JSON.parseObject(JSON.toJSONString(params));
    }

    /** Forgets a card; whether it was kept. */
    public static boolean delete(String cardId) {
        return CARDS.remove(cardId) != null;
    }

    /**
     * One row per distinct value of the dimensions (one row for no dimension): those values, the
     * count of records and the sum of each measure. Answers {formId, dimensions, measures, rows}.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> figures(Map<String, Object> params) {
        String formId = (String) params.get("formId");
        Map<String, Object> cardParams = (Map<String, Object>) params.getOrDefault("qingCardParams", new HashMap<>());
        List<String> dimensions = fieldIds(cardParams.get("dimensions"));
        List<String> measures = fieldIds(cardParams.get("measures"));
        Set<String> select = new LinkedHashSet<>();
        select.add("id");
        select.addAll(dimensions);
        select.addAll(measures);
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        String filter = ListFilterConfigUtils.buildFilter((List<Map<String, Object>>) params.getOrDefault("filters", new ArrayList<>()), formId);
        for (DynamicObject record : QueryServiceHelper.query(formId, String.join(",", select), FilterUtil.getQFilters(formId, filter))) {
            List<Object> key = new ArrayList<>();
            for (String dimension : dimensions) {
                key.add(record.get(dimension));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < dimensions.size(); i++) {
                    row.put(dimensions.get(i), k.get(i));
                }
                row.put("count", 0);
                measures.forEach(measure -> row.put(measure, BigDecimal.ZERO));
                return row;
            });
            group.put("count", (Integer) group.get("count") + 1);
            for (String measure : measures) {
                Object value = record.get(measure);
                if (value instanceof Number) {
                    group.put(measure, ((BigDecimal) group.get(measure)).add(new BigDecimal(value.toString())));
                }
            }
        }
        Map<String, Object> figures = new HashMap<>();
        figures.put("formId", formId);
        figures.put("dimensions", dimensions);
        figures.put("measures", measures);
        figures.put("rows", new ArrayList<>(groups.values()));
        return figures;
    }

    @SuppressWarnings("unchecked")
    private static List<String> fieldIds(Object items) {
        List<String> fieldIds = new ArrayList<>();
        if (items instanceof List) {
            for (Map<String, Object> item : (List<Map<String, Object>>) items) {
                fieldIds.add(String.valueOf(item.get("fieldId")));
            }
        }
        return fieldIds;
    }
}
