/*
 * Adds two storage switches to the file param. Both default to false, so an upload counts as
 * neither temporary nor from the designer unless a switch is set.
 */
package kd.bos.nocode.restapi.api.params;

/**
 * The param of an attachment request: its action, the uploaded file and where it is kept.
 */
public class RestApiAttachmentParam extends RestApiFileParam {

    private boolean tempStorage;

    private boolean designer;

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
