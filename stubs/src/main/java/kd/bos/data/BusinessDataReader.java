/*
 * Stand-in of the host platform: reads objects of a type by their keys.
 */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        EntityStore.ensureTable(type);
        return EntityStore.load(type, null, new QFilter[]{new QFilter(type.getPrimaryKey().getName(), "in", Arrays.asList(pks))},
                null, 0, -1);
    }
}
