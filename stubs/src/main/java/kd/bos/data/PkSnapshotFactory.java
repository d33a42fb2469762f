/*
 * Stand-in of the host platform: the key snapshot of an object.
 */
package kd.bos.data;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class PkSnapshotFactory {

    public static Object createDataEntitiesSnapshot(DataEntityType type, Object bean) {
        return type.getPkValue(bean);
    }
}
