/*
 * Carries a file upload: the base request fields plus the action and the uploaded file's name and
 * bytes, each null until set.
 */
package kd.bos.nocode.restapi.api.params;

/**
 * The param of a file request: its action and the uploaded file.
 */
public class RestApiFileParam extends RestApiParam<Object> {

    private String action;

    private String filename;

    /**
     * The setter keeps the given array itself, so later changes to that array show here.
     */
    private byte[] fileData;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }
}
