/*
 * Maps each error kind to the code string an answer carries; RestApiException stores this string,
 * not the enum.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * Error codes of the REST answers.
 */
public enum RestApiErrorCode {
    ERROR("400"),
    DATA_INVALID("1001"),
    HTTP_INTERNAL_ERROR("500");

    private final String statusCode;

    RestApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
