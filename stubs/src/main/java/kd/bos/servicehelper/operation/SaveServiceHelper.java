/*
 * Stand-in of the host platform: saves objects. save inserts new objects (an empty key gets a
 * fresh id, set on the object) and updates stored ones; an update of a stored object writes
 * the properties that were set since it was read. Each call runs in one transaction.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        return EntityStore.save(objects);
    }

    public static Object[] save(IDataEntityType type, Object[] objects) {
        DynamicObject[] list = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            list[i] = (DynamicObject) objects[i];
        }
        return EntityStore.save(list);
    }

    public static void update(DynamicObject... objects) {
        EntityStore.update(objects);
    }
}
