/*
 * Keeps one servlet response per thread, so code serving a request can reach it without having it
 * passed down; getResponse gives null where nothing was set.
 */
package kd.bos.nocode.restapi.servlet.context;

import javax.servlet.http.HttpServletResponse;

/**
 * The response of the request this thread serves, for services that write it themselves.
 */
public class RestApiContext {

    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }

    /**
     * Call when the request ends, since servlet threads are reused and a kept value would reach
     * the next request on that thread.
     */
    public static void remove() {
        RESPONSE.remove();
    }
}
