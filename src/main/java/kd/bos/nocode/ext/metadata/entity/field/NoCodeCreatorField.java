/*
 * Defines the creator of a record, whose runtime property is a base data property pointing at the
 * user entity.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * The user who created a no-code record.
 */
public class NoCodeCreatorField extends Field<NoCodeCreatorField> {

    @Override
    protected DynamicProperty newDynamicProperty() {
        BasedataProp prop = new BasedataProp();
        // Points the property at the user entity, so the stored value refers to a user record.
        prop.setBaseEntityId(NcEntityTypeUtil.USER_ENTITY);
        return prop;
    }
}
