/*
 * Defines a one-line text field, whose runtime property is a NoCodeTextProp that carries the
 * password flag.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeTextProp;

/**
 * A field of one line of text; a password field keeps its text out of searches.
 */
public class NoCodeTextField extends Field<NoCodeTextField> {

    private boolean password;

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    @Override
    protected DynamicProperty newDynamicProperty() {
        NoCodeTextProp prop = new NoCodeTextProp();
        // The flag is copied when the property is built; changing it afterwards leaves an existing
        // property as it was.
        prop.setPassword(password);
        return prop;
    }
}
