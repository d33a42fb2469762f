package kd.bos.nocode.restapi.api.result;

import java.util.List;

/**
 * The messages of an item that was not saved.
 */
public class RestApiSaveRowErrorData {

    private List<String> rowMsg;

    public List<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(List<String> rowMsg) {
        this.rowMsg = rowMsg;
    }
}
