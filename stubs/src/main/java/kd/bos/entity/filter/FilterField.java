/* Stand-in of the host platform: the fields a filter can name. */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class FilterField {

    /** The property's name as a filter names it: "entry.prop" for a property of an entry, else "prop". */
    public static String buildPropORMFullName(IDataEntityProperty prop) {
        IDataEntityType parent = prop.getParent();
        if (parent == null || parent instanceof MainEntityType) {
            return prop.getName();
        }
        return parent.getName() + "." + prop.getName();
    }
}
