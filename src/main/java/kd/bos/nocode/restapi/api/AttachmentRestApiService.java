/*
 * A single execute takes the attachment request param and answers with its result wrapped in
 * RestApiServiceData.
 */
package kd.bos.nocode.restapi.api;

import kd.bos.nocode.restapi.api.params.RestApiAttachmentParam;
import kd.bos.nocode.restapi.api.result.RestApiAttachmentResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;

/**
 * Attachments: upload, kept or temporary.
 */
public interface AttachmentRestApiService {

    RestApiServiceData<RestApiAttachmentResult> execute(RestApiAttachmentParam param);
}
