/*
 * Generic over the filter param and result types, so each filter-based service fixes both and
 * keeps one execute signature.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;

/**
 * A service acting on the records a request's filter selects.
 */
public interface BaseFilterRestApiService<P extends RestBaseFilterParam, R extends RestBaseFilterResult> {

    RestApiServiceData<R> execute(P param);
}
