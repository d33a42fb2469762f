/*
 * Extends the file upload with picture options: two flags that default to false and a thumbnail
 * setting that stays null unless the request gives one.
 */
package kd.bos.nocode.restapi.api.params;

/**
 * The param of a picture request: its action, the uploaded file and the upload options.
 */
public class RestApiImageParam extends RestApiFileParam {

    /**
     * Both flags are primitives, so a request that omits them reads as false rather than as unset.
     */
    private boolean unCompressPic;

    private boolean encryptStorage;

    private String thumbParam;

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
