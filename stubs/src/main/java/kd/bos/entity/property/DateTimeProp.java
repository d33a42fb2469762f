/* Stand-in of the host platform: a date-time property (TIMESTAMP column; values are java.sql.Timestamp). */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp() {
        super(Date.class);
    }
}
