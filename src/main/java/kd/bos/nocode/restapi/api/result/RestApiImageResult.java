/*
 * Adds a list of further picture URLs to the stored attachment; it stays null until set and is
 * kept as the given list.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.List;

/**
 * A stored picture: its URL and original name, and the URLs of its AI copies.
 */
public class RestApiImageResult extends RestApiAttachmentResult {

    private List<String> urls;

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
