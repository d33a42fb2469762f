/*
 * Handles the filter rows of list settings, each a map with fieldName, compareType and value.
 * getValueList gives every row value the same shape, clearInvalidFilterRows drops rows the form
 * cannot run, and buildFilter turns the rows that remain into one filter string. getFilterColumns
 * and getFilterColumn give the client the fields it may filter on, with the compare types of each.
 * Only the entity metadata passed in or looked up by form id is read; no state is kept between
 * calls.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.entity.filter.CompareGroupMapper;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * The filter rows of lists {fieldName, compareType, value}.
 */
public class ListFilterConfigUtils {

    /**
     * The values of a row as maps carrying fieldValue: a map stays as it is, another value v
     * becomes {fieldValue: v}; null gives none.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getValueList(Object value) {
        List<Map<String, Object>> values = new ArrayList<>();
        if (value == null) {
            return values;
        }
        // A lone value is wrapped in a one-item list, so 5 and [5] both give [{fieldValue: 5}].
        for (Object item : value instanceof Collection ? (Collection<Object>) value : List.of(value)) {
            if (item instanceof Map) {
                // The map is added as it is, not copied. A map without fieldValue becomes "" in
                // buildFilter.
                values.add((Map<String, Object>) item);
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("fieldValue", item);
                values.add(map);
            }
        }
        return values;
    }

    /**
     * The filter (the filter language) of the rows, ANDed: a row becomes (field,OP,value) with the
     * operator of its compare type; ENUM_EQ and ENUM_NE take the list of values, DATE_RANGE its
     * start and end. Rows of unknown fields or compare types, and rows whose value names a field
     * of the record (${model.x}), give no condition.
     */
    public static String buildFilter(List<Map<String, Object>> rows, String formId) {
        if (rows == null) {
            return "";
        }
        // The rows are copied first, so the in-place removal below leaves the caller's list
        // untouched.
        List<Map<String, Object>> valid = new ArrayList<>(rows);
        // After this step every row has a String fieldName and a known compare type, which is why
        // type.getOperator() below cannot meet a null type.
        clearInvalidFilterRows(formId, valid);
        List<String> conditions = new ArrayList<>();
        for (Map<String, Object> row : valid) {
            String field = (String) row.get("fieldName");
            List<String> values = new ArrayList<>();
            for (Map<String, Object> value : getValueList(row.get("value"))) {
                // A null fieldValue becomes "" rather than the text "null".
                values.add(value.get("fieldValue") == null ? "" : String.valueOf(value.get("fieldValue")));
            }
            // A row whose value refers to a field of the record is left out, since no fixed filter
            // can hold that value.
            if (values.stream().anyMatch(v -> v.contains("${model."))) {
                continue;
            }
            CompareTypeEnum type = compareType(row);
            if (type == CompareTypeEnum.DATE_RANGE) {
                // A date range with fewer or more than two values is dropped without a condition.
                if (values.size() == 2) {
                    conditions.add(condition(field, "BQ", values.get(0)) + " AND " + condition(field, "LQ", values.get(1)));
                }
            } else if (type == CompareTypeEnum.ENUM_EQ || type == CompareTypeEnum.ENUM_NE) {
                // All values go into one operand, so values a and b give (field,OP,'a,b').
                conditions.add(condition(field, type.getOperator(), String.join(",", values)));
            } else {
                // Only the first value is used. A row with no values compares against ''.
                conditions.add(condition(field, type.getOperator(), values.isEmpty() ? "" : values.get(0)));
            }
        }
        // Each condition is wrapped again. One row with field age and value 5 gives
        // ((age,OP,'5')), two rows give (...) AND (...), and no rows give "".
        return conditions.stream().map(c -> "(" + c + ")").collect(Collectors.joining(" AND "));
    }

    private static String condition(String field, String operator, String value) {
        // A value that holds a single quote is wrapped in double quotes, so O'Neil becomes
        // "O'Neil".
        String quote = value.contains("'") ? "\"" : "'";
        return "(" + field + "," + operator + "," + quote + value + quote + ")";
    }

    private static CompareTypeEnum compareType(Map<String, Object> row) {
        // The row's compareType is compared by equals with each enum id. No match, or a missing
        // compareType, gives null.
        return Arrays.stream(CompareTypeEnum.values()).filter(t -> t.getId().equals(row.get("compareType"))).findFirst().orElse(null);
    }

    /** The filter columns (see getFilterColumn) of the form's own fields that filters take. */
    public static List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        // Only the keys of the direct fields are used; each one is kept when getFilterColumn
        // returns a column for it.
        for (String field : ListConfigUtils.getDirectFields(type.getName()).keySet()) {
            Map<String, Object> column = getFilterColumn(type, field);
            if (column != null) {
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * {fieldName, name, type (the kind of field), compareTypes (List of CompareTypeDto)} of the field
     * (a path such as "ref.name"), in a new map; null when no filter takes it.
     */
    public static Map<String, Object> getFilterColumn(MainEntityType type, String field) {
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(type, field);
        String fieldType = CompareGroupMapper.getFieldType(property);
        // A null field type means no filter can use the field, so it is left out of the columns.
        if (fieldType == null) {
            return null;
        }
        Map<String, Object> column = new HashMap<>(4);
        column.put("fieldName", field);
        // The display name falls back to the field path when the property has none.
        column.put("name", property.getDisplayName() == null ? field : property.getDisplayName().getLocaleValue());
        column.put("type", fieldType);
        column.put("compareTypes", CompareGroupMapper.getCompareTypes(fieldType));
        return column;
    }

    /** Removes, in place, the rows whose field is not one of the form's or whose compare type is unknown. */
    public static void clearInvalidFilterRows(String formId, List<Map<String, Object>> rows) {
        if (rows != null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
            // A row is removed when its compare type is unknown, its fieldName is not a String, or
            // no property of the form matches that path.
            rows.removeIf(row -> compareType(row) == null || !(row.get("fieldName") instanceof String)
                    || NcEntityTypeUtil.findProperty(type, (String) row.get("fieldName")) == null);
        }
    }
}
