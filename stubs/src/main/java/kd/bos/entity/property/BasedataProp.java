/*
 * Stand-in of the host platform: a reference to a row of another entity (BaseEntityId). Objects
 * hold the referenced id, of the type of that entity's key (Long, or String for a text key); the
 * column holds it too (BIGINT or VARCHAR). DynamicObject.get answers the referenced object.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ValueConvert;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityStore;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    /** The type of the referenced id: String when the referenced key is text, else Long. */
    public Class<?> getIdType() {
        try {
            MainEntityType ref = EntityMetadataCache.getDataEntityType(baseEntityId);
            if (ref.getPrimaryKey() != null && ref.getPrimaryKey().getPropertyType() == String.class) {
                return String.class;
            }
        } catch (RuntimeException e) {
            // an unknown referenced entity keeps long ids
        }
        return Long.class;
    }

    @Override
    public String getColumnType() {
        return getIdType() == String.class ? "VARCHAR" : "BIGINT";
    }

    /** An object gives its id; an id is converted to the referenced key's type. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return ValueConvert.convert(value, getIdType());
    }

    /** The referenced object, or null for no id (null, 0, "") or a missing row. */
    @Override
    public Object read(Object id) {
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            return null;
        }
        return EntityStore.loadSingle(EntityMetadataCache.getDataEntityType(baseEntityId), id);
    }
}
