/*
 * Stand-in of the host platform: a field of an entity; fieldName is its column.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    private String fieldName;

    private FieldFeatures features = new FieldFeatures();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public FieldFeatures getFeatures() {
        return features;
    }

    public void setFeatures(FieldFeatures features) {
        this.features = features;
    }

    /** The property of the runtime type that holds this field's value. */
    public DynamicProperty createDynamicProperty() {
        DynamicProperty prop = newDynamicProperty();
        prop.setName(getKey());
        prop.setAlias(fieldName);
        prop.setDisplayName(getName());
        return prop;
    }

    /** The properties of the runtime type that hold this field's values: one for most fields. */
    public List<DynamicProperty> createDynamicProperties() {
        return List.of(createDynamicProperty());
    }

    /** A new property of this field's kind; text here, subclasses say theirs. */
    protected DynamicProperty newDynamicProperty() {
        return new TextProp();
    }
}
