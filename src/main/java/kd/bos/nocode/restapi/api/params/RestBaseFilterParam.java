package kd.bos.nocode.restapi.api.params;

/**
 * The param of a request that selects records by the filter of its query string (see FilterUtil).
 */
public class RestBaseFilterParam extends RestApiParam<Object> {
}
