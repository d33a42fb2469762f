/*
 * Holds where an uploaded attachment was stored and under which name; both fields stay null until
 * set.
 */
package kd.bos.nocode.restapi.api.result;

/**
 * A stored attachment: its URL and name.
 */
public class RestApiAttachmentResult {

    private String url;

    private String filename;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
