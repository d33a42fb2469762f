/*
 * A plain bean for one picture found while reading a sheet. Instances are gathered into
 * CustomImportContext's picture set, and each carries its cell position and stored-file details,
 * all set through setters. Nothing here checks or fills its fields, and without an equals or
 * hashCode of its own, each instance counts as distinct in that set.
 */
package kd.bos.nocode.restapi.service.customimport.mapping;

/**
 * A picture of a sheet: the cell its top-left corner is in (0-based) and where it was stored.
 * Equal only to itself, so that two pictures in one cell stay two.
 */
public class PictureInformation {

    private int curRow;

    private int curCol;

    private String uid;

    private String name;

    private int size;

    private String url;

    private String status;

    public int getCurRow() {
        return curRow;
    }

    public void setCurRow(int curRow) {
        this.curRow = curRow;
    }

    public int getCurCol() {
        return curCol;
    }

    public void setCurCol(int curCol) {
        this.curCol = curCol;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
