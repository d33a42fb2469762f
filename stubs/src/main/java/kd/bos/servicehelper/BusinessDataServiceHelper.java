/*
 * Stand-in of the host platform: loads objects of an entity (its full type, with the selected
 * properties read) and makes new ones. pageIndex is 0-based. A key may be given as a number or
 * a string; it is converted to the key's type.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.load(EntityMetadataCache.getDataEntityType(entityName), selectProperties, filters, orderBy, 0, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        return EntityStore.load(EntityMetadataCache.getDataEntityType(entityName), selectProperties, filters, orderBy,
                pageIndex * pageSize, pageSize);
    }

    /** The object of that key with all properties, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadSingle(EntityMetadataCache.getDataEntityType(entityName), pk);
    }

    /** The first object matching the filters, with all properties, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The first object matching the filters, with the selected properties, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = EntityStore.load(EntityMetadataCache.getDataEntityType(entityName), selectProperties,
                filters, null, 0, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
