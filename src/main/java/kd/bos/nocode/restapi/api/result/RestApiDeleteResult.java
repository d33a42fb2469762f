package kd.bos.nocode.restapi.api.result;

/**
 * What a delete did.
 */
public class RestApiDeleteResult extends RestBaseFilterResult {
}
