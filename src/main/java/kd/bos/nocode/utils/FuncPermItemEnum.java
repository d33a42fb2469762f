/*
 * Five permission items; the constant name is the number stored in form permission rows and
 * matched against PermItemEnum, while the id keys per-record results.
 */
package kd.bos.nocode.utils;

/**
 * The function permission items of a form.
 */
public enum FuncPermItemEnum {
    view("nocode_view"),
    edit("nocode_edit"),
    delete("nocode_delete"),
    input("nocode_input"),
    statistic("nocode_statistic");

    private final String id;

    FuncPermItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return name();
    }
}
