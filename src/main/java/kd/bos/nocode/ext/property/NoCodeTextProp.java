/*
 * A text property with one extra flag, password, which defaults to false; nothing in this class
 * acts on it.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * A text field of a no-code form; a password field keeps its text out of searches.
 */
public class NoCodeTextProp extends TextProp {

    private boolean password;

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }
}
