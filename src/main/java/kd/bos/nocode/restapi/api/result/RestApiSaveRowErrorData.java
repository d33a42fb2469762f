/*
 * Holds the messages for one failed item as a set, so repeated identical messages appear once.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.Set;

/**
 * The messages of an item that was not saved.
 */
public class RestApiSaveRowErrorData {

    private Set<String> rowMsg;

    public Set<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(Set<String> rowMsg) {
        this.rowMsg = rowMsg;
    }
}
