package kd.bos.nocode.restapi.api.result;

import java.util.List;

/**
 * A stored picture: its URL and original name, and the URLs of its AI copies.
 */
public class RestApiImageResult {

    private String url;

    private String filename;

    private List<String> urls;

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

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
