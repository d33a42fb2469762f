/*
 * Stand-in of the host platform: the types of published entity rows.
 */
package kd.bos.entity;

public enum RuntimeMetaType {
    NOCODE(20);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
