/*
 * Converts records to response rows: toMapListRoot passes each record and its primary key to
 * toMap, and toMap copies only the selected fields the record's type has, converting a few value
 * types on the way.
 */
package kd.bos.nocode.restapi.handle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.nocode.utils.DateTimeUtils;

/**
 * Records as the maps the REST answers give: the selected fields by name, plus the id; a text in
 * several languages gives its text, a referenced record {id}, a date its text (yyyy-MM-dd HH:mm:ss).
 */
public class PropertyHandleUtil {

    /** The rows of records; root is the path of the records ("$" for the form itself). */
    public static List<Map<String, Object>> toMapListRoot(String entity, String root, DynamicObject[] objects, Set<String> select) {
        List<Map<String, Object>> rows = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            rows.add(toMap(object.getPkValue(), entity, root, object, select, false));
        }
        return rows;
    }

    public static Map<String, Object> toMap(Object pk, String entity, String root, DynamicObject object, Set<String> select, boolean withEntries) {
        Map<String, Object> row = new HashMap<>();
        // The key goes in first; selecting "id" when the type has an id property overwrites it
        // with that property's value.
        row.put("id", pk);
        for (String field : select) {
            // Select names are trimmed, so " age" from a query string still matches "age"; names
            // the type lacks are skipped without error.
            String name = field.trim();
            if (object.getDataEntityType().getProperties().containsKey(name)) {
                Object value = object.get(name);
                if (value instanceof LocaleString) {
                    value = ((LocaleString) value).getLocaleValue();
                } else if (value instanceof DynamicObject) {
                    // A referenced record becomes only a map with its id, without its other
                    // fields.
                    Map<String, Object> ref = new HashMap<>();
                    ref.put("id", ((DynamicObject) value).getPkValue());
                    value = ref;
                } else if (value instanceof Date) {
                    value = DateTimeUtils.format((Date) value);
                }
                row.put(name, value);
            }
        }
        return row;
    }
}
