/* Stand-in of the host platform: a date property (TIMESTAMP column; values are java.sql.Timestamp). */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
