package kd.bos.nocode.restapi.api.params;

/**
 * The param of a DELETE request.
 */
public class RestApiDeleteParam extends RestBaseFilterParam {
}
