/*
 * Pairs an option's stored value with its label, which can be given per language.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One option of a select field: its stored value and its label.
 */
public class SelectItem {

    /**
     * This is what the combo property stores; the label is shown only.
     */
    private String value;

    private LocaleString label;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getLabel() {
        return label;
    }

    public void setLabel(LocaleString label) {
        this.label = label;
    }
}
