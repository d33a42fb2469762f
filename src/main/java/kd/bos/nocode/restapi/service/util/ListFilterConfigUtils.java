package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        for (Object item : value instanceof Collection ? (Collection<Object>) value : List.of(value)) {
            if (item instanceof Map) {
                values.add((Map<String, Object>) item);
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("fieldValue", item);
                values.add(map);
            }
        }
        return values;
    }
}
