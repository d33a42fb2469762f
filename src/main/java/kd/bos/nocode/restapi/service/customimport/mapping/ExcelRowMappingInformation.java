/*
 * Carries one preview row from CustomSheetHandler to the caller and through JSON caches. For that
 * reason it is a plain bean with setters and a no-argument constructor.
 */
package kd.bos.nocode.restapi.service.customimport.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a sheet's preview: its 0-based index and the text of its cells from the start
 * column on ("" for an empty cell); the header row also has the cells' comments, the mapping
 * hints ("" for none).
 */
public class ExcelRowMappingInformation {

    private int row;

    private List<String> values = new ArrayList<>();

    /**
     * Left null on every row except the header row.
     */
    private List<String> comments;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public List<String> getComments() {
        return comments;
    }

    public void setComments(List<String> comments) {
        this.comments = comments;
    }
}
