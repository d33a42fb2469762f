/*
 * Records the outcome for one record of a filtered operation: its id, number, success flag, list
 * position and error messages.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * What an operation on a filtered set did to one record.
 */
public class RestBaseFilterItemData {

    private String id;

    private String number;

    /**
     * A primitive, so it reads false until set.
     */
    private boolean billStatus;

    /** The record's position in the user's list (1-based); null when it is not in the list. */
    private Integer billIndex;

    /**
     * Starts empty and has no setter, so messages are added through getErrors and the list is
     * never replaced.
     */
    private List<String> errors = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(Integer billIndex) {
        this.billIndex = billIndex;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public List<String> getErrors() {
        return errors;
    }
}
