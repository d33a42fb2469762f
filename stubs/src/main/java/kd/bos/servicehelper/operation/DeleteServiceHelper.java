/* Stand-in of the host platform: deletes the rows of an entity that match all filters. */
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Answers the count of rows deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
