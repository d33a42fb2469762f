/* Stand-in of the host platform: copies of DynamicObjects. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {

    /**
     * A new (not stored) object with the values of the given one. With clearPrimaryKey the copy
     * has no id, so saving it inserts a row with a fresh id.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (!(property.isPrimaryKey() && clearPrimaryKey)) {
                copy.setValue(property, source.getValue(property));
            }
        }
        return copy;
    }

    public static Object clone(DynamicObject source, IDataEntityType type, boolean onlyDbProperty,
            boolean clearPrimaryKey) {
        return clone(source, onlyDbProperty, clearPrimaryKey);
    }
}
