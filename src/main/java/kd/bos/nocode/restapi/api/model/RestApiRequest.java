/*
 * A mutable holder of one request's URL, full URL, query parameters, headers and JSON body;
 * services read the maps directly through the getters.
 */
package kd.bos.nocode.restapi.api.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP request as the services read it.
 */
public class RestApiRequest {

    private String url;

    private String fullRequestUrl;

    /**
     * Query keys are case-sensitive and kept in sorted order.
     */
    private Map<String, String> httpQueryString = new TreeMap<>();

    /**
     * Headers are compared without case, so get("nocodeshareid") finds noCodeShareId.
     */
    private Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private Map<String, Object> data = new TreeMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFullRequestUrl() {
        return fullRequestUrl;
    }

    public void setFullRequestUrl(String fullRequestUrl) {
        this.fullRequestUrl = fullRequestUrl;
    }

    public Map<String, String> getHttpQueryString() {
        return httpQueryString;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * The parsed JSON body, a map; empty when the request has none.
     */
    public Object getData() {
        // Typed as Object, though the field is declared as a map and starts as an empty TreeMap.
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
