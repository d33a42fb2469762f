/*
 * Wraps a service's answer for the client: the factories copy only the data out of the response
 * and record the elapsed time, and only ofFalse sets the error code and message, which otherwise
 * stay null.
 */
package kd.bos.nocode.restapi.api.result;

import kd.bos.nocode.restapi.api.model.RestApiResponse;

/**
 * A service's answer: success flag, error code and message, the data and the time it took (ms).
 */
public class RestApiServiceData<T> {

    private boolean status;

    private String errorCode;

    private String message;

    private T data;

    private long cost;

    public static <T> RestApiServiceData<T> of(boolean status, RestApiResponse<T> response, long cost) {
        RestApiServiceData<T> serviceData = new RestApiServiceData<>();
        serviceData.status = status;
        // A null response gives null data instead of failing.
        serviceData.data = response == null ? null : response.getData();
        serviceData.cost = cost;
        return serviceData;
    }

    public static <T> RestApiServiceData<T> ofTrue(RestApiResponse<T> response, long cost) {
        return of(true, response, cost);
    }

    public static <T> RestApiServiceData<T> ofTrue(RestApiResponse<T> response, long start, long end) {
        // Cost is the difference of the two times; for example, start 1000 and end 1250 give 250.
        return of(true, response, end - start);
    }

    public static <T> RestApiServiceData<T> ofFalse(String errorCode, String message, RestApiResponse<T> response, long cost) {
        // Starts from the plain factory, so data and cost are filled the same way as for a
        // success.
        RestApiServiceData<T> serviceData = of(false, response, cost);
        serviceData.errorCode = errorCode;
        serviceData.message = message;
        return serviceData;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public long getCost() {
        return cost;
    }
}
