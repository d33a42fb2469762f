/*
 * Records the outcome of saving one item: its id, number, type and status flag, plus a list of
 * errors and a map of extra values that start empty and are changed through their getters.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * What a save did to one item.
 */
public class RestApiSaveItemData {

    private String id;

    private String number;

    private String type;

    private boolean billStatus;

    /**
     * There is no setter, so callers add through getErrors or addError and the list is never
     * replaced.
     */
    private List<RestApiSaveRowErrorData> errors = new ArrayList<>();

    private Map<String, Object> extra = new HashMap<>();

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public List<RestApiSaveRowErrorData> getErrors() {
        return errors;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    /** Adds the exception's message as an error of the item. */
    public void addError(RestApiException e) {
        RestApiSaveRowErrorData error = new RestApiSaveRowErrorData();
        // Each call adds a new error entry holding a one-message set; the HashSet copy keeps that
        // set modifiable, and a null message is stored as a null element.
        error.setRowMsg(new HashSet<>(Collections.singleton(e.getMessage())));
        errors.add(error);
    }
}
