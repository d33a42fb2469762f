/*
 * Stand-in of the host platform: writes objects of a type, DynamicObjects or beans of a
 * DataEntityType; a row is found by its key (a new key is inserted).
 */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    public static void save(IDataEntityType type, Object[] objects) {
        EntityStore.ensureTable((DynamicObjectType) type);
        EntityStore.save(rows(type, objects));
    }

    public static void update(IDataEntityType type, Object[] objects) {
        EntityStore.ensureTable((DynamicObjectType) type);
        EntityStore.update(rows(type, objects));
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        DynamicObjectType dt = (DynamicObjectType) type;
        EntityStore.ensureTable(dt);
        EntityStore.delete(dt, new QFilter[]{new QFilter(dt.getPrimaryKey().getName(), "in", Arrays.asList(pks))});
    }

    private static DynamicObject[] rows(IDataEntityType type, Object[] objects) {
        return Arrays.stream(objects).map(o -> o instanceof DynamicObject ? (DynamicObject) o : ((DataEntityType) type).toDynamicObject(o))
                .toArray(DynamicObject[]::new);
    }
}
