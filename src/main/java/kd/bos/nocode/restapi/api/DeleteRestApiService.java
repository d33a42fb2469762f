/*
 * Takes the parsed delete param and answers with a delete result wrapped in RestApiServiceData.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * A service answering DELETE requests.
 */
public interface DeleteRestApiService {

    RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param);
}
