/*
 * Defines a select field whose options live in a CustomSelectContent. When the property is built,
 * each option becomes a combo item of its value and label, in list order.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.commonfield.ComboField;

/**
 * A field whose value is one (or, when multi, several) of its options.
 */
public class NoCodeSelectItemField extends ComboField<NoCodeSelectItemField> {

    private boolean multi;

    /**
     * On unless turned off.
     */
    private boolean supportQingAnalysis = true;

    /**
     * Starts with no options; replacing it through the setter also replaces the options that
     * getItems returns.
     */
    private CustomSelectContent customContent = new CustomSelectContent();

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isSupportQingAnalysis() {
        return supportQingAnalysis;
    }

    public void setSupportQingAnalysis(boolean supportQingAnalysis) {
        this.supportQingAnalysis = supportQingAnalysis;
    }

    public CustomSelectContent getCustomContent() {
        return customContent;
    }

    public void setCustomContent(CustomSelectContent customContent) {
        this.customContent = customContent;
    }

    /** The options. */
    public List<SelectItem> getItems() {
        // Reads through customContent, so it must not have been set to null.
        return customContent.getOps();
    }

    @Override
    protected DynamicProperty newDynamicProperty() {
        ComboProp prop = new ComboProp();
        // The options are copied at the moment the property is built, so options changed later do
        // not reach a property that already exists.
        for (SelectItem item : getItems()) {
            prop.getComboItems().add(new ValueMapItem(item.getValue(), item.getLabel()));
        }
        return prop;
    }
}
