/*
 * Stand-in of the host platform: queries giving plain values. Query results are DynamicObjects
 * keyed by the select items as written ("creator.name" stays one key); top <= 0 means all rows.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return EntityStore.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBys, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return EntityStore.queryPrimaryKeys(EntityMetadataCache.getDataEntityType(entityName), filters, orderBys, top);
    }

    public static boolean exists(String entityName, Object pk) {
        return EntityStore.exists(EntityMetadataCache.getDataEntityType(entityName),
                new QFilter[]{EntityStore.pkFilter(EntityMetadataCache.getDataEntityType(entityName), pk)});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return EntityStore.exists(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0);
    }

    /**
     * algoKey is ignored in this stub; the host platform uses it to identify the query's data set.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return EntityStore.queryDataSet(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters,
                orderBys, top);
    }
}
