/*
 * Loads up to 20 records of a list card's form and their total count, taking the columns from the
 * card's listItems and combining data permission filters with the card's own filter.
 */
package kd.bos.nocode.restapi.service.card.impl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.card.CardDataQuery;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The records of a list card: the first rows of its form that match its filter, in its order, with
 * its columns; {rows, totalCount}. The user must be allowed to view the form.
 */
public class FormListQuery implements CardDataQuery {

    private static final int ROW_COUNT = 20;

    @Override
    public Map<String, Object> execute(Map<String, Object> config) {
        String formId = (String) config.get("formId");
        // Runs before any metadata lookup or load.
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.view, formId);
        Set<String> fields = ListConfigUtils.sureSelectSet(formId);
        // Insertion order keeps "id" first and the card's column order, and drops duplicates; a
        // missing listItems gives no columns, and items whose number the form's list cannot select
        // are left out.
        Set<String> select = new LinkedHashSet<>();
        select.add("id");
        for (Map<String, Object> item : (List<Map<String, Object>>) config.getOrDefault("listItems", List.of())) {
            if (fields.contains(item.get("number"))) {
                select.add((String) item.get("number"));
            }
        }
        List<QFilter> filters = NoCodePermHelper.getDataPermFilters(formId);
        // The returned permission list is extended in place, so it must be modifiable.
        filters.addAll(List.of(FilterUtil.getQFilters(formId, (String) config.get("filter"))));
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        DynamicObject[] rows = BusinessDataServiceHelper.load(formId, String.join(",", select), filterArray,
                (String) config.get("orderBy"), 0, ROW_COUNT);
        Map<String, Object> data = new HashMap<>(2);
        data.put("rows", PropertyHandleUtil.toMapListRoot(formId, "$", rows, select));
        // Counts with the same filters as the load, so totalCount can exceed the rows shown: 57
        // matches give 20 rows and a totalCount of 57.
        data.put("totalCount", ORM.create().count(FormListQuery.class.getName(), formId, filterArray));
        return data;
    }
}
