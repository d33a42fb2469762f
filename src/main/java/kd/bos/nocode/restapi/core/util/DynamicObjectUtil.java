/*
 * Turns records into field maps keyed by property name, using the given type's properties rather
 * than each record's own, with values left as stored.
 */
package kd.bos.nocode.restapi.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Records as maps of the properties of a type.
 */
public class DynamicObjectUtil {

    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType type) {
        // Keeps the input order; a null array throws.
        List<Map<String, Object>> rows = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            rows.add(serializeToMap(object, type));
        }
        return rows;
    }

    /** The record's values of the type's properties, by property name. */
    public static Map<String, Object> serializeToMap(DynamicObject object, DynamicObjectType type) {
        Map<String, Object> row = new HashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            // Nested records and other values are put in unconverted, and the map order does not
            // follow the type's order.
            row.put(property.getName(), object.get(property.getName()));
        }
        return row;
    }
}
