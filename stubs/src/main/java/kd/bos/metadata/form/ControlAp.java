/*
 * Stand-in of the host platform: a control of a form.
 */
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;
import kd.bos.metadata.AbstractElement;

public class ControlAp<T> extends AbstractElement {

    private int columnSpan;

    private Map<String, Object> customProperties = new HashMap<>();

    public int getColumnSpan() {
        return columnSpan;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }
}
