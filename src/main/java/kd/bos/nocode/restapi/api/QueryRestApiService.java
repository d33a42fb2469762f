/*
 * Takes the parsed query param and answers with rows in a query result.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * A service answering GET requests with rows.
 */
public interface QueryRestApiService {

    RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param);

    /**
     * Defaults to false, so an implementation matches no URL unless it overrides this.
     */
    default boolean match(String url) {
        return false;
    }
}
