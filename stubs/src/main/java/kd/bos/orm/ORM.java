/* Stand-in of the host platform: direct data access on entities (see EntityStore). */
package kd.bos.orm;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return EntityStore.exists(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return EntityStore.count(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    /** The count of matching rows, at most top (top <= 0: no limit). */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        int count = count(algoKey, entityName, filters);
        return top > 0 ? Math.min(count, top) : count;
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }
}
