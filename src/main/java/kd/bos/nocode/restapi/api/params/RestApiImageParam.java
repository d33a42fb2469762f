package kd.bos.nocode.restapi.api.params;

/**
 * The param of a picture request: its action, the uploaded file and the upload options.
 */
public class RestApiImageParam extends RestApiParam<Object> {

    private String action;

    private String filename;

    private byte[] fileData;

    private boolean unCompressPic;

    private boolean encryptStorage;

    private String thumbParam;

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

    public boolean isUnCompressPic() {
        return unCompressPic;
    }

    public void setUnCompressPic(boolean unCompressPic) {
        this.unCompressPic = unCompressPic;
    }

    public boolean isEncryptStorage() {
        return encryptStorage;
    }

    public void setEncryptStorage(boolean encryptStorage) {
        this.encryptStorage = encryptStorage;
    }

    /** The thumbnail options, a JSON list; null for the defaults. */
    public String getThumbParam() {
        return thumbParam;
    }

    public void setThumbParam(String thumbParam) {
        this.thumbParam = thumbParam;
    }
}
