/* Stand-in of the host platform: a drop-down property holding the chosen value (VARCHAR column) of its items. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
