/* Stand-in of the host platform: one SQL parameter. Parameters bind to the "?" marks in order. */
package kd.bos.dataentity;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
