/*
 * Defines a field that refers to records of another form. It builds a multi-record property when
 * multiSelect is on and a single-record one otherwise. It passes on the target form and, as the
 * main display property, the first entry of the propsDisplay list.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.metadata.INoCodeRefBillField;

/**
 * A field referring to records (one, or several when multiSelect) of another form; propsDisplay
 * is the JSON list of the fields that show a record, the first naming it.
 */
public class NoCodeMulRefBillField extends Field<NoCodeMulRefBillField> implements INoCodeRefBillField {

    /**
     * The id of the form whose records are referred to.
     */
    private String billEntityId;

    private String propsDisplay;

    private boolean multiSelect;

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public String getPropsDisplay() {
        return propsDisplay;
    }

    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    @Override
    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    protected DynamicProperty newDynamicProperty() {
        // A NoCodeRefBillProp can be held in a NoCodeMulRefBillProp variable, so the single-record
        // property is a kind of the multi-record one, and filters treat both the same way.
        NoCodeMulRefBillProp prop = multiSelect ? new NoCodeMulRefBillProp() : new NoCodeRefBillProp();
        prop.setBillEntityId(billEntityId);
        // A null list counts as empty. With '["name","number"]' the main display property is
        // "name"; with "[]" it is null.
        List<String> shown = propsDisplay == null ? List.of() : JSON.parseArray(propsDisplay, String.class);
        prop.setMainDisplayProperty(shown.isEmpty() ? null : shown.get(0));
        return prop;
    }
}
