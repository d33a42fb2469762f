/* Stand-in of the host platform: the creation time of a row, set on insert when empty. */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
