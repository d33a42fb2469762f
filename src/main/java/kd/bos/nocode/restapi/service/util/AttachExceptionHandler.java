/*
 * Rethrows a platform exception as a RestApiException.
 */
package kd.bos.nocode.restapi.service.util;

import kd.bos.exception.KDException;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * Turns a platform error of a file upload into a refused request.
 */
public class AttachExceptionHandler {

    /** Always throws: a RestApiException with the error's message. */
    public static void dealException(KDException e) {
        // The KDException is kept as the cause, so its stack stays with the new error.
        throw new RestApiException(e.getMessage(), e);
    }
}
