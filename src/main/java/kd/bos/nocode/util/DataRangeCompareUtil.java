/*
 * Checks and reads filter rows of the date-range compare type; the value list comes from
 * ListFilterConfigUtils.getValueList and each bound is a map whose fieldValue holds the date or
 * reference.
 */
package kd.bos.nocode.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;

/**
 * Filter rows that compare with a range of dates: their value is [start, end], each a date or a
 * field reference ${model.key}.
 */
public class DataRangeCompareUtil {

    public static boolean isDateRangeCompare(Map<String, Object> row) {
        return CompareTypeEnum.DATE_RANGE.getId().equals(row.get("compareType"));
    }

    /** The error text when the row's value is not a start and an end; "" when it is. */
    public static String isFilterValueValid2DateRange(Map<String, Object> row, String label) {
        List<Map<String, Object>> values = ListFilterConfigUtils.getValueList(row.get("value"));
        // Exactly two bounds, each with a fieldValue that is neither null nor empty; one bound,
        // three bounds or a blank end all give the error, with label put in its %s.
        if (values.size() != 2 || values.stream().anyMatch(v -> v.get("fieldValue") == null || "".equals(v.get("fieldValue")))) {
            return ResManager.loadKDString("%s需要开始和结束两个值。", "DataRangeCompareUtil_0", "bos-nocode-service", label);
        }
        return "";
    }

    /**
     * The field a bound refers to: key, or when it is blank the field of the other bound of the
     * range.
     */
    public static Object getFieldValueWithDefault(List<Map<String, Object>> values, Map<String, Object> bound, String key) {
        if (key != null && !key.isEmpty()) {
            return key;
        }
        // The other bound is found by identity, so bound must be the same map object as the one in
        // values; e.g. fieldValue "${model.startdate}" on the other bound gives "startdate", and
        // with no string fieldValue there the blank key comes back.
        return values.stream().filter(v -> v != bound && v.get("fieldValue") instanceof String)
                .map(v -> ((String) v.get("fieldValue")).replace("${model.", "").replace("}", ""))
                .findFirst().orElse(key);
    }
}
