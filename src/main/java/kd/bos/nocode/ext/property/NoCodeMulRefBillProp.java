/*
 * A text property that stores references and resolves them. It names the referenced form and its
 * display field, and loads the referenced records by splitting the stored id list.
 */
package kd.bos.nocode.ext.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A field referring to several records of another form; the column holds their ids, comma-separated.
 */
public class NoCodeMulRefBillProp extends TextProp implements INoCodeRefBillProp {

    private String billEntityId;

    private String mainDisplayProperty;

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public String getMainDisplayProperty() {
        return mainDisplayProperty;
    }

    public void setMainDisplayProperty(String mainDisplayProperty) {
        this.mainDisplayProperty = mainDisplayProperty;
    }

    @Override
    public DynamicObject[] loadRefBillObjects(String ids, String selectFields) {
        // "12,34" splits into ["12","34"] for an "in" filter on id, and the selected fields are
        // loaded from billEntityId. An empty string splits to [""], and a null ids throws
        // NullPointerException at split.
        return BusinessDataServiceHelper.load(billEntityId, selectFields,
                new QFilter[]{new QFilter("id", "in", ids.split(","))});
    }
}
