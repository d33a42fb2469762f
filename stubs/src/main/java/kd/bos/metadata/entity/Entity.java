/*
 * Stand-in of the host platform: an entity of an entity metadata (its table); its items are the
 * fields whose parent it is (see EntityMetadata.createIndex).
 */
package kd.bos.metadata.entity;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.LongProp;

public class Entity<T, F> extends EntityItem<T> {

    private String tableName;

    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Transient
    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The column of the key. */
    public String getPkFieldName() {
        return "fid";
    }

    /**
     * The runtime type of this entity's table: the key and the properties of its fields (see
     * Field.createDynamicProperties).
     */
    protected void fillDataEntityType(DynamicObjectType type) {
        type.setName(getKey());
        type.setAlias(tableName);
        type.setDisplayName(getName());
        LongProp pk = new LongProp();
        pk.setName("id");
        pk.setAlias(getPkFieldName());
        pk.setPrimaryKey(true);
        type.addProperty(pk);
        for (EntityItem<?> item : items) {
            if (item instanceof kd.bos.metadata.entity.commonfield.Field) {
                ((kd.bos.metadata.entity.commonfield.Field<?>) item).createDynamicProperties().forEach(type::addProperty);
            } else if (item instanceof EntryEntity) {
                type.addProperty(((EntryEntity<?>) item).createEntryProp());
            }
        }
    }
}
