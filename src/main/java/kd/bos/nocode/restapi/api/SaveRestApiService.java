/*
 * Takes the parsed save param with its data list and answers with a save result.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * A service answering POST and PUT requests that carry a data list.
 */
public interface SaveRestApiService {

    RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param);

    /**
     * Defaults to false, so an implementation matches no URL unless it overrides this.
     */
    default boolean match(String url) {
        return false;
    }
}
