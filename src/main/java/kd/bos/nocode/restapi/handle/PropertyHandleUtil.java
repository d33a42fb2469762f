package kd.bos.nocode.restapi.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Records as the maps the REST answers give: the selected fields by name, plus the id; a text in
 * several languages gives its text, a referenced record its id.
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
        row.put("id", pk);
        for (String field : select) {
            String name = field.trim();
            if (object.getDataEntityType().getProperties().containsKey(name)) {
                Object value = object.get(name);
                if (value instanceof LocaleString) {
                    value = ((LocaleString) value).getLocaleValue();
                } else if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                row.put(name, value);
            }
        }
        return row;
    }
}
