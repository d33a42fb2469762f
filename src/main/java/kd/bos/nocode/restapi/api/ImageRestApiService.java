/*
 * A single execute covers every picture action, answering with an image result wrapped in
 * RestApiServiceData.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiImageParam;
import kd.bos.nocode.restapi.api.result.RestApiImageResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Pictures: upload, AI copies, and handing a picked picture to the desktop.
 */
public interface ImageRestApiService {

    RestApiServiceData<RestApiImageResult> execute(RestApiImageParam param);
}
