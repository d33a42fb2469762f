/*
 * Stand-in of the host platform: copies of DynamicObjects, and the entity types of bean classes:
 * a bean class is stored on the entity type of its simple name (entity/<SimpleName>.json), the
 * designs of forms and entities on bos_formmeta and bos_entitymeta.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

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
        // The given type is ignored, so the copy always has the source's own entity type.
        return clone(source, onlyDbProperty, clearPrimaryKey);
    }

    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        String name = beanClass.getSimpleName();
        String entity = "DesignFormMeta".equals(name) ? "bos_formmeta" : "DesignEntityMeta".equals(name) ? "bos_entitymeta" : name;
        return new DataEntityType(beanClass, EntityMetadataCache.getDataEntityType(entity));
    }
}
