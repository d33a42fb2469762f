package kd.bos.nocode.restapi.api.params;

/**
 * The param of an attachment request: its action, the uploaded file and where it is kept.
 */
public class RestApiAttachmentParam extends RestApiParam<Object> {

    private String action;

    private String filename;

    private byte[] fileData;

    private boolean tempStorage;

    private boolean designer;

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

    /** True: a temporary file (a few hours), answered by an absolute URL. */
    public boolean isTempStorage() {
        return tempStorage;
    }

    public void setTempStorage(boolean tempStorage) {
        this.tempStorage = tempStorage;
    }

    /** True: uploaded in the designer, which also records it as a bd_attachment row. */
    public boolean isDesigner() {
        return designer;
    }

    public void setDesigner(boolean designer) {
        this.designer = designer;
    }
}
