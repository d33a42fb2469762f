/*
 * Immutable pair of a group's label and value text, as StatMapUtils.getGroupInfo builds them for
 * group statistics.
 */
package kd.bos.nocode.restapi.service.statistics.dto;

/**
 * A group of records: what it shows (label) and the value its records hold.
 */
public class GroupInfo {

    private final String label;

    private final String value;

    public GroupInfo(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
