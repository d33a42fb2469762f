/* Stand-in of the host platform: the permission items a data rule is given for. */
package kd.bos.permission.nocode.model;

public enum PermItemEnum {
    VIEW("view"),
    EDIT("edit"),
    DELETE("delete");

    private final String number;

    PermItemEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
