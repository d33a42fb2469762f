/*
 * Stand-in of the host platform: a grid column of operations.
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.form.ControlAp;

public class OperationColumnAp extends ControlAp<OperationColumnAp> {

    private LocaleString width;

    private List<OperationColItem> operationColItems = new ArrayList<>();

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    public void setOperationColItems(List<OperationColItem> operationColItems) {
        this.operationColItems = operationColItems;
    }
}
