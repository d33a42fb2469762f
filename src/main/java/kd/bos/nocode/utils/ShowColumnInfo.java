/*
 * A plain data holder for one node of a form's field tree: a leaf carries key, name and type, and
 * a group carries child nodes of the same class, so trees of any depth are built by adding to the
 * children list.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a form's field tree: a field (key, name, type) or a group of fields (children).
 */
public class ShowColumnInfo {

    private String key;

    private String name;

    private String type;

    /**
     * Starts as an empty list, so getChildren returns a list that can be added to until
     * setChildren replaces it, possibly with null.
     */
    private List<ShowColumnInfo> children = new ArrayList<>();

    public ShowColumnInfo() {
    }

    /**
     * Leaves children as the empty list, so a node built this way is a leaf until children are
     * added.
     */
    public ShowColumnInfo(String key, String name, String type) {
        this.key = key;
        this.name = name;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ShowColumnInfo> getChildren() {
        return children;
    }

    public void setChildren(List<ShowColumnInfo> children) {
        this.children = children;
    }
}
