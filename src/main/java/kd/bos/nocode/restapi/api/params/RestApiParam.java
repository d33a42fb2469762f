/*
 * Holds the request fields shared by every service parameter; each field is null until set, and
 * subclasses read the request's query string through getRequest.
 */
package kd.bos.nocode.restapi.api.params;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * What every service gets of a request: the request itself, the app and form of its URL and the
 * share id of the noCodeShareId header.
 */
public class RestApiParam<T> {

    /**
     * Must be set before RestApiQueryParam or CardQueryDTO read the query string, as they
     * dereference it without a null check.
     */
    private RestApiRequest request;

    private String appNumber;

    private String formId;

    private String shareId;

    public RestApiRequest getRequest() {
        return request;
    }

    public void setRequest(RestApiRequest request) {
        this.request = request;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }
}
