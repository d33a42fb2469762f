/*
 * Services with no return value; they write the response themselves.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiParam;

/**
 * A service that writes the HTTP response itself (see RestApiContext).
 */
public interface DirectRestApiService {

    void execute(RestApiParam<?> param);

    /**
     * Claims no URL unless an implementation overrides it.
     */
    default boolean match(String url) {
        return false;
    }
}
