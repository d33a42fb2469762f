/*
 * Stand-in of the host platform: an entry (detail rows) of an entity, in a table of its own whose
 * rows carry the key of their record (fid) and their order (fseq).
 */
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

public class EntryEntity<T> extends Entity<T, Object> {

    @Override
    public String getPkFieldName() {
        return "fentryid";
    }

    /** The property of the parent's type that holds the entry rows. */
    public EntryProp createEntryProp() {
        DynamicObjectType itemType = new DynamicObjectType();
        fillDataEntityType(itemType);
        LongProp parent = new LongProp();
        parent.setName("parentid");
        parent.setAlias("fid");
        itemType.addProperty(parent);
        IntegerProp seq = new IntegerProp();
        seq.setName("seq");
        seq.setAlias("fseq");
        itemType.addProperty(seq);
        EntryProp prop = new EntryProp();
        prop.setName(getKey());
        prop.setDisplayName(getName());
        prop.setItemType(itemType);
        return prop;
    }
}
