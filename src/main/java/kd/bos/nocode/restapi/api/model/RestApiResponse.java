/*
 * A generic holder of one data value of type T, set and read through its accessors.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * The payload of a service's answer.
 */
public class RestApiResponse<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
